package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

final class Audio460434$18 implements Runnable {

    final Audio460434 this$0;
    final AudioItem item;

    Audio460434$18( Audio460434 activity,
        AudioItem audioItem ) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        this.this$0.stopDialogTrackInfoTimeout();
        // Runs before the fields are filled in, unlike the listener path, which calls it after
        // updateTrackInfoDialog.
        this.this$0.attemptStartDialogTrackInfoTimeout();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
