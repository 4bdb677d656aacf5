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
 * Service that loads, expands, and saves playlists.
 */
public class Audio460434_PlaylistManager extends IntentService {
    public Audio460434_PlaylistManager() {
        // IntentService uses this name for its worker thread, so all actions run one at a time,
        // off the main thread.
        super(Audio460434_PlaylistManager.class.getSimpleName());
    }

    /**
     * Read the playlist manager status from shared preferences.
     * @param   context The context in which this is running, such as an activity.
     * @return  The status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The contains check makes a missing key give UNKNOWN. A stored string that names no
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets an {@link Intent} to load the specified playlist.
     * Specifies a maximum age of 0 milliseconds.
     * @param   context         The context in which this is running, such as an activity.
     * @param   playlistFilename The filename of the playlist file in internal storage.
     * @return  An intent that can be used to load the playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460434_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 turns off the age check, so this load accepts a file of any age. Without the extra,
        // onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist into memory, updating the stored playlist status.
     * @param   filename        Filename only of the playlist in internal storage.
     * @param   maxAgeMillis    Maximum age in milliseconds to allow, or 0 to allow any age.
     * @return The playlist that was loaded, or <code>null</code>
     *         if the load failed, was invalid, or it failed the maximum age test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before the file is opened, so the time spent opening it does
            // not count toward the age.
            long nowMillis = System.currentTimeMillis();
            playlistFile.readHeader(this, filename);
            // A cancelled or failed file is not read. Status stays as the caller set it,
            // usually LOADING, and null is returned.
            if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
                long ageMillis = nowMillis - playlistFile.timestamp;
                // With maxAgeMillis 86400000 (one day), a file modified 25 hours ago has age
                // 90000000 and is STALE. A negative age, from a modification time in the
                // future, is also STALE. 0 skips the test.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service gets the playlist only when it was read and marked
                    // FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the given playlist to internal storage.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, or a null or empty filename, fails without touching storage.
        // broadcastError leaves out a null filename.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else {
            // SAVING must be set before the write starts, because onDestroy skips cancelling the
            // file while status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a cancel in onStartCommand or onDestroy reaches this
            // save rather than an earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Sets the current status and stores it to shared preferences.
     * @status  The status to store.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast methods read status.name() right after
        // setStatus.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Stores the specified playlist status to shared preferences.
     * @key     The preferences identifier for the status.
     * @status  The status to store.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcaster, so it must exist before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Reads and writes are cancelled on destroy, but not while status is SAVING. This lets an
        // in-progress save finish.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load, including the failure paths below.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends as ERROR_LOADING with an error broadcast. Nothing
                // is read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if the cancel flag is set, the file was
                    // cancelled, or the expander was cancelled. Only otherwise is a loaded
                    // or not-loaded result broadcast.
                    if (! cancelled && (playlistFile == null || ! playlistFile.isCancelled()) &&
                            (expander == null || ! expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, which a load, an earlier
                // expansion or setCurrentPlaylist provides. With none, the result is
                // ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = source.playlistId;
                    // A missing resource extra gives id 0, which is not a valid resource, so all
                    // four array ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (! "".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel received before building starts skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.playlistId);
                        return;
                    }
                    else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while it runs.
                            expander = new Playlist.Builder(source.playlistId, source.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The source's start track, shuffle and repeat modes and volume are
                            // copied before adding the tracks, so the expanded playlist keeps them.
                            Playlist.Builder builder = expander;
                            builder.startTrack = source.startTrack;
                            builder.shuffleMode = source.shuffleMode;
                            builder.repeatMode = source.repeatMode;
                            builder.volume = source.volume;
                            builder.className = source.className;
                            expandedPlaylist = builder.addTracks(files, titles, descs, types).build();
                        }
                    }

                    // Broadcast success or error.
                    if (expander == null || ! expander.isCancelled()) {
                        // A cancelled expander reports CANCELLED_EXPANDING even if a playlist was
                        // built.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // This broadcast replaces currentPlaylist with the expanded playlist
                            // before the save. A later ACTION_SAVE therefore writes the expanded
                            // one.
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs after the EXPANDED broadcast, and its status (SAVED or
                            // ERROR_SAVING) replaces EXPANDED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist is null, savePlaylist stores ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept ACTION_CANCEL to set cancellation flags immediately.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread. Setting these volatile flags here reaches a job already in progress.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels any read, write or expansion still
            // active.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Broadcast a loaded playlist to listeners. */
    private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** Broadcast that a playlist was not loaded to listeners. */
    private void broadcastPlaylistNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the file was
        // busy.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    /** Broadcast that a playlist was saved to listeners. */
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(intent);
    }

    /** Broadcast an expanded playlist to listeners. */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** Broadcast an error with loading, expanding, or saving to listeners. */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set status before calling, because it is sent as the error reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Prefix shared by the manager's action and broadcast names. */
    public static String getPrefix() {
        // Ends with a dot, unlike PREFERENCES_NAME, so the two strings differ.
        return "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.";
    }

    /** Shared preferences name for saving status. */
    private static final String PREFERENCES_NAME =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager";

    /**
     * Broadcast action when a playlist is loaded.
     * The intent contains the following extras:
     *   {@link #EXTRA_FILENAME}
     *   {@link #EXTRA_PLAYLIST_ID}
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action when a playlist was not loaded.
     * The intent contains the following extras:
     *   {@link #EXTRA_FILENAME}
     *   {@link #EXTRA_STATUS}
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action when a playlist was saved.
     * The intent contains the following extras:
     *   {@link #EXTRA_FILENAME}
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action when a loaded playlist was expanded.
     * The intent contains the following extras:
     *   {@link #EXTRA_PLAYLIST_ID}
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action when an error with loading, expanding, or saving occurs.
     * The intent contains the following extras:
     *   {@link #EXTRA_STATUS}
     *   {@link #EXTRA_FILENAME}, if applicable
     *   {@link #EXTRA_PLAYLIST_ID}, if applicable
     */
    static final String BROADCAST_ERROR =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.broadcast.ERROR";

    /**
     * Resource identifier for a string array of file names.
     * Specified with the EXPAND action.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource identifier for a string array of titles.
     * Specified with the EXPAND action.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource identifier for a string array of descriptions.
     * Specified with the EXPAND action.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource identifier for a string array of track types.
     * Specified with the EXPAND action.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Playlist manager action to load a playlist. */
    static final String ACTION_LOAD =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.action.LOAD";

    /** Playlist manager action to save a playlist. */
    static final String ACTION_SAVE =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.action.SAVE";

    /**
     * Playlist manager action to expand a playlist.
     * This action expands {@link #getCurrentPlaylist()}.
     */
    static final String ACTION_EXPAND =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.action.EXPAND";

    /** Playlist manager action to cancel the current load, expansion, or save. */
    static final String ACTION_CANCEL =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460434.PlaylistManager.action.CANCEL";

    /**
     * Intent extra with playlist filename parameter.
     * Passed to load, expand, or save actions.
     */
    static final String EXTRA_FILENAME =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra with playlist id parameter.
     * Included in broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra with status.
     */
    static final String EXTRA_STATUS =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS";

    /**
     * A boolean that indicates whether to save after expanding.
     * When absent, assumes false.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The maximum age of a loaded playlist file, in milliseconds.
     * An older playlist file is considered stale.
     * If this field isn't specified, the default is one day.
     * <p>Specify a maximum age of 0 to remove the constraint.</p>
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Current playlist backing the audio service. */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value persisted by setStatus. It is volatile because the worker thread
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /** The current playlist file supporting asynchronous load, save, and cancel. */
    private volatile Playlist.PlaylistFile playlistFile;

    /** An in-progress playlist expansion builder. */
    private volatile Playlist.Builder expander;

    /**
     * Only ACTION_CANCEL sets this, and nothing here clears it. Later load and expand requests on
     * the same instance therefore report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Sends broadcast intents with the results of load, expansion, and
     * save actions.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Current playlist backing the audio service.
     * @return  The playlist, or <code>null</code> if no playlist is available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so the value is shared by every instance of the service and survives it being
     * destroyed.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param   context The context in which this is running, such as an activity.
     * @return  <code>true</code> if currently expanding, and
     *          <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last setStatus even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param   context The context in which this is running, such as an activity.
     * @return  <code>true</code> if currently loading or expanding, and
     *          <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param   context The context in which this is running, such as an activity.
     * @return  <code>true</code> if currently saving or expanding, and
     *          <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
