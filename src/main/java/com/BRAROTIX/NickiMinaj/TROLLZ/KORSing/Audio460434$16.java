package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

final class Audio460434$16 implements LiveInfoTask.FetchListener {

    final Audio460434 this$0;
    final AudioItem item;

    Audio460434$16( Audio460434 activity,
        AudioItem audioItem ) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetchComplete( StreamMetadata result ) {
        this.this$0.showTrackInfo( this.item, result );
    }

    @Override
    public final void onFetchError( String html, int errorCode ) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Other errors change
        // nothing.
        if ( errorCode == -3 || errorCode == -1 )
            this.this$0.lastBadHtml = html;
    }
}
