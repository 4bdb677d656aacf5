/*
 * Plugs a playlist into the Audio460457 screen it extends. The constructor points the inherited
 * resource and path fields at this screen's title, row layout, track arrays and playlist path.
 * Each manager hook forwards to one static method of Audio460434_PlaylistManager, and each factory
 * hook returns one of the nested callbacks below. Those callbacks either write the owner's
 * trackInfo fields, refresh the dialog and show dialog 2, or show a toast, and they always remove
 * dialog 3 first.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.content.Intent;
import android.widget.Toast;

/**
 * The third playlist screen: Audio460457's screen with its own playlist (the Audio460434 track
 * arrays and assets, loaded, expanded and saved by Audio460434_PlaylistManager in
 * Audio460434_playlist.json) and its own track info callbacks.
 */
public class Audio460434 extends Audio460457
{
    /**
     * Runs after the implicit super() call, so these values replace whatever the superclass
     * constructor put in the same inherited fields.
     */
    public Audio460434()
    {
        titleId = R.string.Audio460434_activity_title;
        rowLayoutId = R.layout.audio_list_row_audio460434;
        filesId = R.array.Audio460434_track_files;
        titlesId = R.array.Audio460434_track_titles;
        descriptionsId = R.array.Audio460434_track_descriptions;
        typesId = R.array.Audio460434_track_types;
        screenName = "Audio460434";
        playlistPath = "Audio460434/playlist_2";
    }

    /**
     * Returns the manager class itself. The other manager hooks call its static methods directly.
     */
    @Override
    protected Class<?> getManagerClass()
    {
        return Audio460434_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist()
    {
        return Audio460434_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist)
    {
        Audio460434_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename)
    {
        return Audio460434_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus readManagerStatus()
    {
        return Audio460434_PlaylistManager.readStatus(this);
    }

    /**
     * Delegates to isLoadingOrExpanding, not to a loading-only check, so an expansion in progress
     * also counts as loading. isManagerSaving likewise uses isSavingOrExpanding, while
     * isManagerExpanding checks expansion alone.
     */
    @Override
    protected boolean isManagerLoading()
    {
        return Audio460434_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding()
    {
        return Audio460434_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSaving()
    {
        return Audio460434_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Each factory builds a new callback bound to this screen and, where one is given, to the
     * item, so the result lands in this screen's fields for that item.
     */
    @Override
    protected LiveInfoTask.FetchListener newLiveInfoListener(AudioItem audioItem)
    {
        return new LiveInfoListener(this, audioItem);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem audioItem)
    {
        return new TrackInfoLoadedListener(this, audioItem);
    }

    @Override
    protected Runnable newNoTrackInfoRunnable(AudioItem audioItem)
    {
        return new NoTrackInfoRunnable(this, audioItem);
    }

    @Override
    protected Runnable newTrackInfoFailedRunnable()
    {
        return new TrackInfoFailedRunnable(this);
    }

    /**
     * Holds the screen and the item the fetch was started for. A successful fetch passes both,
     * with the metadata, to showTrackInfo.
     */
    static final class LiveInfoListener implements LiveInfoTask.FetchListener {

        final Audio460434 owner;
        final AudioItem item;

        LiveInfoListener( Audio460434 activity,
            AudioItem audioItem ) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onFetchComplete( StreamMetadata result ) {
            this.owner.showTrackInfo( this.item, result );
        }

        @Override
        public final void onFetchError( String uri, int errorCode ) {
            // Only HTTP_ERROR and BAD_PAGE keep the uri in lastBadHtml. Other errors change
            // nothing.
            if ( errorCode == LiveInfoTask.HTTP_ERROR || errorCode == LiveInfoTask.BAD_PAGE )
                this.owner.lastBadHtml = uri;
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio460434 owner;
        final AudioItem item;

        TrackInfoLoadedListener( Audio460434 activity,
            AudioItem audioItem ) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded( final TrackInfo info ) {

            // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
            // item.
            this.owner.removeDialog( 3 );
            this.owner.stopDialogTrackInfoTimeout();
            this.owner.trackInfoTitle = this.item.title;
            // A null info leaves artist, album and year as empty strings instead of null.
            if ( info != null ) {
                this.owner.trackInfoArtist = info.artist;
                this.owner.trackInfoAlbum = info.album;
                this.owner.trackInfoYear = info.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // Cleared for every local track, so a shoutcast value left from an earlier stream does
            // not appear in this dialog.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.updateTrackInfoDialog();
            this.owner.showingTrackInfo = true;

            // The timeout stopped at the top is started again only here, after the fields and the
            // flag are set and just before dialog 2 appears.
            this.owner.attemptStartDialogTrackInfoTimeout();
            this.owner.showDialog( 2 );
        }
    }

    /**
     * Fills dialog 2 from the item alone: artist, album, year and shoutcast are left empty, and
     * only the title and description come from the item.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio460434 owner;
        final AudioItem item;

        NoTrackInfoRunnable( Audio460434 activity,
            AudioItem audioItem ) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.owner.removeDialog( 3 );
            this.owner.stopDialogTrackInfoTimeout();
            // Runs before the fields are filled in, unlike the listener path, which calls it after
            // updateTrackInfoDialog.
            this.owner.attemptStartDialogTrackInfoTimeout();
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.updateTrackInfoDialog();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog( 2 );
        }
    }

    /**
     * Needs no item. It removes dialog 3 and shows a long toast, but it leaves the trackInfo
     * fields and showingTrackInfo unchanged and does not call stopDialogTrackInfoTimeout.
     */
    static final class TrackInfoFailedRunnable implements Runnable {

        final Audio460434 owner;

        TrackInfoFailedRunnable( Audio460434 activity ) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            this.owner.removeDialog( 3 );
            // Dialog 3 is removed first, as in the other track info callbacks.
            Toast.makeText( this.owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
    }
}
