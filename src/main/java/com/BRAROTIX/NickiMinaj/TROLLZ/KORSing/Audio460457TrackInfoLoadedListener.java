/*
 * Takes the loaded track info, copies it with the audio item's title and description into the
 * owner's fields, then refreshes and shows the track info dialog.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/** Shows the track info dialog with the retrieved track info. */
final class Audio460457TrackInfoLoadedListener implements TrackInfoListener {

    final Audio460457               owner;

    final AudioItem          item;

    Audio460457TrackInfoLoadedListener(Audio460457 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopDialogTrackInfoTimeout();
        owner.trackInfoTitle = item.title;
        // A null track info is handled as no info, so artist, album and year become empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        // The timeout is restarted only after the dialog contents have been updated.
        owner.attemptStartDialogTrackInfoTimeout();
        owner.showDialog(2);
    }
}
