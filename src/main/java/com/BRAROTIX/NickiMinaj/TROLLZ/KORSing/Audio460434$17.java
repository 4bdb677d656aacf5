package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

final class Audio460434$17 implements TrackInfoListener {

    final Audio460434 this$0;
    final AudioItem item;

    Audio460434$17( Audio460434 activity,
        AudioItem audioItem ) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded( final TrackInfo info ) {

        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        this.this$0.removeDialog( 3 );
        this.this$0.stopDialogTrackInfoTimeout();
        this.this$0.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings instead of null.
        if ( info != null ) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showingTrackInfo = true;

        this.this$0.attemptStartDialogTrackInfoTimeout();
        this.this$0.showDialog( 2 );
    }
}
