/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeps the
 * current playlist in a static field shared with callers, and reports each outcome by local
 * broadcast. Each request writes a PlaylistStatus to private shared preferences, so other
 * components can check progress through the static helpers without a service instance. A cancel
 * request is caught on the main thread in onStartCommand, which flags the volatile fields the
 * worker checks after loading or expanding. Loading hands the playlist to the audio service and
 * stores it; expanding rebuilds the stored playlist from resource string arrays and can go on to
 * save it.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService passes queued intents one by one to onHandleIntent on a single worker thread, so
 * loads, expansions and saves never overlap, while onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audio460304_PlaylistManager extends IntentService {

    /**
     * Matches the start of the action and broadcast names below.
     */
    public static String getPrefix() {
        return "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.";
    }
    /**
     * Sent for every failure or cancellation; its STATUS extra holds the status at the time of
     * sending, so receivers can tell which stage failed.
     */
    private static final String BROADCAST_ERROR = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_LOAD = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.CANCEL";
    /**
     * The filename key is used both in requests and in result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference file holding only the STATUS entry; it outlives the service, so readStatus
     * reports the last state written by any run.
     */
    private static final String PREFS_NAME = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; callers reach it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread, which is why
     * these fields are volatile.
     */
    private volatile boolean cancelled;
    /**
     * The file currently read or written, replaced by each load and each save; onStartCommand and
     * onDestroy mark it cancelled.
     */
    private volatile Playlist.PlaylistFile file;
    /**
     * Builder of the current expansion, kept in a field so a cancel from the main thread can reach
     * it.
     */
    private volatile Playlist.Builder expander;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so the file is read
     * however old its timestamp is. Without this extra, onHandleIntent would apply a one-day
     * limit.
     */
    static Intent buildLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio460304_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;

    }

    /**
     * Returns UNKNOWN when the key was never written. It reads preferences directly, so it works
     * from any activity or service.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE );
        if ( sp != null && sp.contains( STATUS_KEY ) )
            status = PlaylistStatus.valueOf( sp.getString( STATUS_KEY,
                PlaylistStatus.UNKNOWN.name() ) );

        return status;
    }

    public Audio460304_PlaylistManager() {
        super( "Audio460304_PlaylistManager" );
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist( Playlist loadedPlaylist ) {

        Audio460304_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Each of these helpers does a fresh preference read, so it sees whatever status the worker
     * thread last committed.
     */
    static boolean isExpanding( ContextWrapper context ) {

        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {

        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {

        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs as soon as the intent arrives, before it waits in the worker queue, so a cancel can
     * reach a load or expansion already running in onHandleIntent. The intent still goes to super,
     * which queues it; onHandleIntent then does nothing for the cancel action.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        // cancel any tasks or requests
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
                cancelled = true;
                if ( file != null )
                    file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if ( expander != null )
                    expander.cancel();
                // stopSelf with no id stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy() {

        // During a save the file being written is not marked cancelled; otherwise a load still
        // pending or running is.
        if ( status != PlaylistStatus.SAVING ) {
            // cancel load
            if ( file != null
                && ( file.isPending() || file.isRunning() ) ) 
                file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        // cancel expander
        if ( expander != null
                && ( expander.isPending() || expander
                        .isRunning() ) ) 
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Tells receivers which file was written.
     */
    private void broadcastSaved( String filename ) {

        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * All status changes go through here so the field and the stored preference stay in step.
     */
    private void setStatus( PlaylistStatus status ) {

        this.status = status;
        saveStatus( STATUS_KEY, status );
    }

    private void saveStatus( String key, PlaylistStatus status ) {

        SharedPreferences sp = getSharedPreferences( PREFS_NAME,
            Context.MODE_PRIVATE );
        if ( sp != null ) {
            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {
                editor.putString( key, status.name() );
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set status first, because the STATUS extra is taken from the field; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Returns the playlist only when the header reads without cancel or failure and the timestamp
     * passes the age check. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status left as it was when the header read ends cancelled or failed.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {

        this.file = new Playlist.PlaylistFile();
        Playlist playlist = null;

        try {
            // Taken before reading the header, so time spent reading is not counted as age.
            long now = System.currentTimeMillis();
            file.readHeader( this, filename );

            if ( !file.isCancelled() && !file.hasFailed() ) {
                // With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before now
                // gives an age over the limit and STALE; a timestamp in the future gives a
                // negative age and also STALE; a limit of 0 skips the check.
                long playlistAge = now - this.file.timestamp;
                if ( maxAgeMillis > 0
                    && ( playlistAge < 0 || playlistAge > maxAgeMillis ) )
                    setStatus( PlaylistStatus.STALE );
                else {
                    playlist = file.readPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // The audio service gets the playlist here, before onHandleIntent stores it
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded( playlist );
                }
            }
        } catch ( FileNotFoundException e ) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    /**
     * Dispatches on the action; each branch sets a final status and broadcasts its outcome before
     * returning.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {

        if ( intent != null ) {

            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {
                // Set before the filename check, so readers see LOADING even for a request that
                // fails at once.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS );

                if ( filename == null || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAgeMillis );

                // Checked after loading returns: a cancel that arrives mid-load can leave a
                // non-null playlist, which is then dropped instead of stored.
                if ( cancelled
                        || ( this.file != null && this.file.isCancelled() )
                        || ( this.expander != null && this.expander
                                .isCancelled() ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                // A null playlist means STALE, NOT_FOUND, ERROR_LOADING, or a LOADING status left
                // unchanged; receivers read which one from the STATUS extra.
                if ( playlist == null ) {
                    Intent outIntent = new Intent();
                    outIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    outIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    outIntent.putExtra( EXTRA_STATUS, status.name() );
                    outIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( outIntent );
                } else {
                    Intent outIntent = new Intent();
                    outIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                    outIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Stored before sending, so a receiver that calls getLoadedPlaylist gets this
                    // playlist.
                    setLoadedPlaylist( playlist );
                    outIntent.putExtra( EXTRA_FILENAME, filename );
                    outIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.playlistId );
                    broadcastManager.sendBroadcast( outIntent );
                }

            } else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion works on the stored playlist; with none loaded there is nothing to
                // rebuild.
                Playlist currentPlaylist = getLoadedPlaylist();
                String currentPlaylistId = null;
                if ( currentPlaylist != null )
                    currentPlaylistId = currentPlaylist.playlistId;
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                // An id missing from the intent is read as 0.
                final int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0 );
                final int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0 );
                final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String filename = intent.getStringExtra(
                    EXTRA_FILENAME );

                // True only when the flag is set and the filename is not the empty string; a null
                // filename passes this test and is then turned down by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals( filename )
                    && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                        false );

                Playlist expandedPlaylist = null;

                // A cancel seen before expansion starts skips the resource reads.
                if ( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, currentPlaylist.playlistId );
                    return;
                } else if ( currentPlaylist != null ) {
                    Resources resources = getResources();
                    if ( resources != null ) {
                        // The rebuilt playlist keeps the id and title. The start track, shuffle
                        // and repeat modes and volume are copied below.
                        expander = new Playlist.Builder(
                            currentPlaylist.playlistId,
                            currentPlaylist.title );
                        // The four arrays are passed together to addTracks, one for each of files,
                        // titles, descriptions and track types.
                        String[] files = resources
                            .getStringArray( filesResId );
                        String[] titles = resources
                            .getStringArray( titlesResId );
                        String[] descriptions = resources
                            .getStringArray( descriptionsResId );
                        String[] trackTypes = resources
                            .getStringArray( trackTypesResId );
                        Playlist.Builder builder = expander;
                        builder.startTrack = currentPlaylist.startTrack;
                        builder.shuffleMode = currentPlaylist.shuffleMode;
                        builder.repeatMode = currentPlaylist.repeatMode;
                        builder.volume = currentPlaylist.volume;
                        // The class name is copied as well.
                        builder.className = currentPlaylist.className;
                        expandedPlaylist = builder
                            .addTracks( files, titles, descriptions,
                                trackTypes )
                            .build();
                    }
                }

                // A cancel from onStartCommand during the build marks the builder cancelled; a
                // playlist built anyway is then discarded rather than stored.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, currentPlaylistId );
                    return;
                }

                if ( expandedPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // The audio service gets the expanded playlist, and expandedPlaylist replaces
                    // the loaded playlist below.
                    AudioService.onPlaylistExpanded( expandedPlaylist );
                    Intent outIntent = new Intent();
                    outIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                    outIntent.addCategory( Intent.CATEGORY_DEFAULT );

                    // Stored before the broadcast, so receivers calling getLoadedPlaylist get the
                    // expanded playlist.
                    setLoadedPlaylist( expandedPlaylist );

                    outIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId );
                    broadcastManager.sendBroadcast( outIntent );

                    // Runs on the same worker thread, so status moves from EXPANDED through SAVING
                    // to SAVED or ERROR_SAVING, and the saved or error broadcast follows the
                    // expanded one.
                    if ( saveAfterExpanding )
                        savePlaylist( expandedPlaylist, filename );
                } else {
                    // Reached when resources were unavailable or the build gave no playlist.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, currentPlaylistId );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                // Saves whatever playlist is stored at this moment, from an earlier load or
                // expansion.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( getLoadedPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // cancelled in onStartCommand()
            }
        }
    }

    /**
     * Turns down a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast, before any file is created.
     */
    private void savePlaylist( Playlist playlist, String filename ) {

        if ( playlist == null || filename == null
            || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // save playlist to file
        this.file = new Playlist.PlaylistFile( playlist );

        try {
            file.write( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastSaved( filename );
        } catch ( IOException e ) {
            e.printStackTrace();
            // Any IOException from the write ends as ERROR_SAVING with an error broadcast naming
            // the file.
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
}
