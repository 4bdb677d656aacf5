/*
 * Fills the owner's track info fields from the audio item alone, with empty artist, album, year
 * and Shoutcast fields, then refreshes and shows the track info dialog.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/** Shows the track info dialog without retrieved track info. */
final class Audio460457NoTrackInfoRunnable implements Runnable {

    final Audio460457               owner;

    final AudioItem          item;

    Audio460457NoTrackInfoRunnable(Audio460457 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopDialogTrackInfoTimeout();
        owner.attemptStartDialogTrackInfoTimeout();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog contents are updated and the showing flag set before showDialog, so the
        // dialog opens with these values.
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
