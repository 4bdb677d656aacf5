/*
 * Shows the tracks of one playlist and controls their playback through a bound AudioService, while
 * a bound AudioCacheService tracks each track's download state. A plain playlist is built at once
 * from resource arrays. An expandable one goes through the playlist manager service, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist, synced with the
 * service and shown in the list. onStart binds both services and registers three local receivers,
 * and onStop saves, cancels the cache sync, unbinds and unregisters, so service callbacks and
 * broadcasts are handled only between those two calls. Shuffle and repeat modes live in shared
 * preferences and are reapplied to every playlist that arrives. The track context menu offers
 * track info fetched in the background under a timeout, sharing, cache download actions, and
 * setting a track as a sound behind write-settings and storage permission steps.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * View the tracks in a playlist and select a track to play.
 */
public class Audio460457 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of the screen shares it; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /*
     * Context menu group IDs.
     */
    private static final int GROUP_RINGTONE = 1;
    /**
     * These three numbers do three jobs: they are menu group ids, the values parked in
     * pendingSoundType, and the request codes given to requestPermissions. They must therefore
     * stay distinct from each other and from the numbered download groups 11 to 19 used in
     * populateContextMenu, and they must match the cases in onRequestPermissionsResult.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Track info has its own group so onContextItemSelected can tell it from the sound and share
     * items. Like every other item, its item id carries the track position.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /*
     * What makes this screen's playlist its own. A screen built on this one (Audio460434) sets its
     * own values in its constructor and overrides the playlist manager methods below.
     */
    int titleId = R.string.Audio460457_activity_title;
    /**
     * The row layout goes to the adapter and the four arrays go to the playlist builders. filesId
     * and typesId also decide, through Playlist.isExpandable, whether the list is built here or
     * handed to the playlist manager.
     */
    int rowLayoutId = R.layout.audio_list_row_audio460457;
    int filesId = R.array.Audio460457_track_files;
    int titlesId = R.array.Audio460457_track_titles;
    int descriptionsId = R.array.Audio460457_track_descriptions;
    int typesId = R.array.Audio460457_track_types;
    /** Names the playlist file, the cache file and the playlist manager's actions. */
    String screenName = "Audio460457";
    /** "<asset folder>/<name>" of the playlist built from the arrays. */
    String playlistPath = "Audio460457/playlist_3";

    /**
     * The playlist manager's action and broadcast prefix.
     */
    String getManagerPrefix()
    {
        // Each action sent to the manager and each broadcast the receiver filters on is this
        // prefix plus a suffix such as "action.LOAD" or "broadcast.PLAYLIST_LOADED". A screen with
        // another screenName therefore talks to its own manager and never hears this one's
        // broadcasts.
        return "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing." + screenName + ".PlaylistManager.";
    }

    /**
     * The hooks below all reach the static members of Audio460457_PlaylistManager, so a screen
     * built on this one can point every manager call elsewhere by overriding them together.
     */
    protected Class<?> getManagerClass()
    {
        return Audio460457_PlaylistManager.class;
    }

    /**
     * Read when a LOADED or EXPANDED broadcast arrives; the result becomes this screen's playlist
     * if it is not null.
     */
    protected Playlist getManagerPlaylist()
    {
        return Audio460457_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * savePlaylist and expandPlaylist store the playlist here before starting the manager, since
     * their intents carry only resource ids and a file name.
     */
    protected void setManagerPlaylist(Playlist playlist)
    {
        Audio460457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The returned intent goes inside a PendingIntent, so the player can have the manager load
     * this screen's playlist file later.
     */
    protected Intent createManagerLoadIntent(String filename)
    {
        return Audio460457_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * onRestart uses the status to choose between a fresh expansion (EXPANDED) and a reload of the
     * saved copy (SAVED).
     */
    protected PlaylistStatus readManagerStatus()
    {
        return Audio460457_PlaylistManager.readStatus(this);
    }

    /**
     * Checked in onCreate: while a load is running, its broadcast will deliver the playlist, so
     * neither a second load nor a local build is started.
     */
    protected boolean isManagerLoading()
    {
        return Audio460457_PlaylistManager.isLoading(this);
    }

    protected boolean isManagerExpanding()
    {
        return Audio460457_PlaylistManager.isExpanding(this);
    }

    /**
     * onStop asks this so that it does not start a second save on top of one still running.
     */
    protected boolean isManagerSaving()
    {
        return Audio460457_PlaylistManager.isSaving(this);
    }

    /**
     * Get the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(titleId);
    }

    /**
     * Name of the analytics event for track playback.
     */
    private static String getAnalyticsEventName()
    {
        // Lower-casing "Audio" gives the event name "audio_event".
        String playerType = "Audio";
        return playerType.toLowerCase() + "_event";
    }

    /**
     * Player type reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /*
     * Toolbar and theme colors.
     */
    int themeDefault = -1;
    private int toolbarColor;
    /**
     * accentColor tints play, pause, prev, next, the title and both time texts, and marks shuffle
     * or repeat as on. tintColor marks them as off. applyToolbarColors sets both, and the icon
     * updaters read whatever values they hold at that moment.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Ringtone request waiting for a permission: the sound type and the track index.
     */
    private int pendingSoundType = -1;
    /**
     * Both are -1 when no request is waiting. They are set before any permission prompt and
     * cleared after a result, a refusal or a cancel, so onActivityResult and
     * onRequestPermissionsResult can finish exactly the request the menu started.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * shareEnabled gates the Share item of the track context menu. shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar Share action is shown always or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int lastRotation = -1;
    /**
     * Holds the last text given to setTrackTitle, even while the title view has not been found. It
     * is saved across recreation and compared with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;

    /**
     * Built during construction on the main thread, so its runnables (track info results, give-up
     * timeouts, failure notices) run where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Receive state changes to playlist and current track.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receive broadcasts from service to know when current song is loaded.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receive broadcasts from SetRingtoneService indicating that the ringtone has been set.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * For registering and unregistered the receiver.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    /**
     * Cache manager for tracks that are being played.
     */
    private AudioCacheManager cacheManager;

    /**
     * Service that plays the track.
     */
    private AudioService audioService;

    /*
     * UI elements.
     */
    private TextView trackTitleView;

    /**
     * Both are set in onCreate. The receivers, menu handlers and playTrackAt then call
     * recyclerView.getAdapter() without checking recyclerView, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on every updateSeekBar and cleared in onStop, so nothing writes to a bar
     * from a layout that has since been replaced.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Only one of the two is visible at a time. updatePlayPauseButtons swaps them and finds them
     * again if the controls were inflated late.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True if service is connected.
     */
    private boolean serviceBound = false;

    /**
     * True while a bind request to the service is in progress.
     */
    private boolean serviceBinding = false;

    /**
     * Service connection handles reconnection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder holds the service behind serviceReference. The rest of this method checks
            // audioService for null before each use instead of trusting the result of get().
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // No harm in calling this even if there is no track selected.
            updateSeekBar();

            // A track paused on this playlist makes the current time blink, matching the Paused
            // case in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                blinkTimeHint();

            if (playlist != null && audioService != null)
            {
                /*
                * Determine if we're playing the same playlist.
                */
                Playlist servicePlaylist = audioService.getPlaylist(); // could be null if service not running

                // A service with no playlist, or an empty one, has nothing to keep, so the else
                // branch hands it this screen's playlist. Otherwise the service keeps its own, and
                // the screen adopts the service's playlist only when the two describe the same
                // playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    /*
                    * If the window was blown away and re-created while the service was playing a song,
                    * use the service's copy of the playlist.
                    */
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // After this the list shows the service's own object, with its current
                        // index and playback state, and the adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }

                // Start playing the requested track, if any, when the service is free for it, as in
                // refreshList: stopped, or paused on another playlist.
                boolean serviceIsFree = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Worked case: the intent asked for AutoPlayTrack 4 and the service is stopped, so
                // track 4 starts. If the service is playing anything, or is paused on this
                // playlist, nothing starts. Either way the request is cleared, so a later
                // reconnect cannot replay it.
                if (autoPlayTrack >= 0)
                {
                    if (serviceIsFree)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (serviceIsFree)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes once the service is
            // in place.
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the flag makes the next playTrackAt bind again, using its play intent.
            serviceBound = false;
        }
    };

    /**
     * True if cache service is connected.
     */
    private boolean cacheBound;

    /**
     * Cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound lets PlaylistManagerReceiver start another sync only once the cache
            // service is there.
            cacheBound = true;

            // Let service know the file that has the cached items that we're interested in,
            // and merge in the entries kept for this playlist.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(screenName + "_cache.dat");

            // Bring the tracks' cache states in line with the files and the playing track.
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Receiver that can handle now playing text changed and
     * playback state changed broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // All messages from the service are only for the current playlist.
            if (!isPlayingThisPlaylist()) return;

            // Each branch tests the action by string equality. The filter built in onStart lists
            // the same five actions, so a new broadcast needs an entry both there and here.
            if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws if the extra is missing or is not a PlaybackState name, so every
                // STATE_CHANGED broadcast must carry a valid state.
                String playbackState = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.STATE");
                intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                case Preparing:
                    // A new track is being readied. The title takes the service's now-playing
                    // text, the pause button shows, the time stops blinking, and the bar and time
                    // text go back to 0:00.
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    showTimeHint();

                    // Clear display if new track.
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetPlaybackDisplay();
                    updatePlayPauseButtons(false);
                    showTimeHint();
                    // After a stop the title is blanked, unless it already shows the no_track
                    // placeholder, which is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    showTimeHint();
                    break;
                case Paused:
                    // Paused shows the play button and blinks the current time. The next
                    // Preparing, Stopped or Playing state calls showTimeHint, which ends the
                    // blinking.
                    updatePlayPauseButtons(false);
                    blinkTimeHint();
                    break;
                default:
                    break;
                }

                // The state and cache info has changed so signal the adapter to reflect that change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // This event is sent by the service.
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position goes straight to the bar, whose maximum updateSeekBar set from
                    // the service's duration, and through TimeFormat to the current-time text. A
                    // missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                }
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder. Otherwise, while the
                // service is stopped, the text becomes an empty title unless the placeholder is
                // already up, as in the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Clear now playing text if stopped and previous now playing text was not a message.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A broadcast with no message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver that handles broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Either result is shown with the kind of sound it was for.
            String sound = getSoundTypeName(intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            // A missing type extra counts as a ringtone. A type other than ringtone, notification
            // or alarm makes getSoundTypeName throw before either toast is shown.
            if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                Toast.makeText(context, getString(R.string.sound_set, sound), Toast.LENGTH_LONG).show();
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(context, getString(R.string.unable_to_set_sound, sound), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles this screen's playlist manager broadcasts. LOADED and EXPANDED install the manager's
     * playlist, NOT_LOADED falls back to expanding from the resource arrays, SAVED needs nothing,
     * and ERROR only ends the refresh spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // Taken before the playlist is replaced, so it compares the service with the old
                // playlist. A service holding no playlist at all also counts, and it is handed the
                // new one below.
                boolean serviceIsPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap because, when no preference is stored, they
                // fall back on the old playlist's values.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The playlist manager's playlist carries the shuffle and repeat settings it
                    // was built or saved with, so restore the user's current ones here.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the list already shows the service's current
                    // track and playback state inside the new playlist.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    refreshModeIcons();

                    // The loaded playlist is written back at once, now carrying the user's current
                    // repeat and shuffle modes.
                    savePlaylist();

                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            blinkTimeHint();
                    }

                    // Bring the new playlist's cache states in line as well.
                    if (cacheBound)
                        startCacheSyncTask();
                }
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // The manager had no usable saved playlist, so the playlist is rebuilt from the
                // resource arrays. The resulting EXPANDED broadcast lands in the next branch.
                expandPlaylist();
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                boolean serviceIsPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The playlist manager's playlist carries the shuffle and repeat settings it
                    // was built or saved with, so restore the user's current ones here.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    refreshModeIcons();

                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Bring the new playlist's cache states in line as well.
                    if (cacheBound)
                        startCacheSyncTask();
                }

                // Ends the spinner started by expandPlaylist whether or not a playlist came back.
                hideRefreshMenu();
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if ((getManagerPrefix() + "broadcast.ERROR").equals(action))
            {
                // STATUS carries a PlaylistStatus name, and valueOf throws on any other text. Of
                // the statuses, only ERROR_EXPANDING changes anything here.
                String state = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS");
                if (state != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Return the preferences store for this activity.
     */
    private SharedPreferences getPrefs()
    {
        // The store name does not depend on screenName, so a screen built on this one reads and
        // writes the same repeat and shuffle modes as this one.
        return getSharedPreferences("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Load the repeat mode from the preference store.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // With nothing stored, the default OFF name is read, so the result is null only when
            // the store itself is null. valueOf throws if the stored text is not a RepeatMode
            // name.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(value);
        }

        return savedMode;
    }

    /**
     * Load the shuffle mode from the preference store.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Same rule as loadSavedRepeatMode, with SEQUENTIAL as the default and the key
            // "PLAYLIST_MODE".
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(value);
        }

        return savedMode;
    }

    /**
     * Return the saved repeat mode. If there is none, use the one from the current (local) playlist,
     * or from the service if the playlist is null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        // Because loadSavedRepeatMode answers OFF when nothing is stored, the fallbacks below run
        // only when getPrefs returned null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Return the saved shuffle mode. If there is none, use the one from the current (local) playlist,
     * or from the service if the playlist is null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        // The same holds here: the fallbacks run only when the preference store is null.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Restore the position of the list.
     */
    private void restoreListScroll()
    {
        // getPreferences is keyed by this activity's class, unlike the shared store of getPrefs,
        // so each screen class keeps its own scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Save the position of the list.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored. NO_POSITION, meaning no row is fully visible,
            // becomes 0, so the list reopens at the top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause or
                    // the refresh action goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each flag gates both its context menu item and the matching case in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * Current track number that should be auto-played.
     */
    private int autoPlayTrack = -1;

    /**
     * Progress update task.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every second only while the service is playing, so it stops by itself
            // after a pause or stop; updateSeekBar starts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The else branch passes -1 to the bar,
                    // which SeekBar clamps to its minimum of 0, and shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // posting through the seek bar ties each tick to that view's message queue;
                    // once onStop clears seekBar, the next tick finds it null and does not repost.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True if the first track should be played once the service is available.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /*
     * Dialog with track info.
     */
    private View trackInfoView;
    /**
     * These fields survive recreation through onSaveInstanceState and onCreate. showingTrackInfo
     * is true from showTrackInfo until the dialog's OK or cancel.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description's vertical scroll. onSaveInstanceState records it while the dialog shows,
     * and updateTrackInfoDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track to get info for.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task for current track.
     */
    InfoTask pendingTask;
    /**
     * The last html that was loaded but turned out to be bad.
     */
    volatile String lastBadHtml;

    /**
     * Remembers a showRefreshMenu call made before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * True only for an expandable playlist, and only then is the refresh action kept in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether the playlist goes through the manager, and also drives saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isParentReachable()
    {
        // The string key selects which reachability rule the shared object applies to this screen.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, a device
        // without a phone radio, gives false.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            switch (telephonyManager.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                {
                    result = false;
                }
                break;
                default:
                {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android 6.0 write-settings access is granted at install, so true stands. From
        // then on Settings.System.canWrite reports whether the user has allowed it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // setTrackAs checks this first, because a track set as a sound needs external storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(int type, int track)
    {
        // The request is parked before the dialog, because the answer arrives later in
        // onActivityResult, after the user returns from the system settings screen.
        pendingSoundType = type;
        pendingTrackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system write-settings page for this package. Request
                                // code 50 must match the case in onActivityResult, which resumes
                                // the parked request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Refusing, like cancelling the dialog below, drops the parked
                                // request so no later result can act on it.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Back or a touch outside the dialog cancels it without a button, so this
                        // listener clears the parked request too.
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Each tick flips the current time between visible and hidden. showTimeHint stops the timer
     * and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view may not have been found yet; then the tick does nothing and the toggle
            // keeps its value.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeHintToggle ? View.VISIBLE : View.INVISIBLE);
                timeHintToggle = !timeHintToggle;
            }
        }
    });

    /**
     * Whether the current time is shown on the next blink.
     */
    private boolean timeHintToggle = false;

    /**
     * Build the context menu for a track.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu,
                                    int position)
    {
        // Every item uses the track position as its item id and its action as the group id, so
        // onContextItemSelected dispatches on the group and acts on the id. An invalid position
        // gets an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the playlist has an item at this position;
                // otherwise the header falls back to the generic title.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only phones can set the ringtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

            // Download and playback items (groups 11 to 19), for a remote track that is not live.
            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                // Cancel is offered only while the cache service is bound, since case 13 calls it
                // directly and has no intent to fall back on.
                if (audioCacheService != null)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(15, position, 0, R.string.audio_context_menu_play);

                // Pause and stop act only on the current track of the playlist the service holds.
                boolean isServiceTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isServiceTrack)
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Clear-resume is offered for the service's current track, or for any track when
                // both services are bound. Those are the two ways case 18 can act.
                if (isServiceTrack || (audioService != null && audioCacheService != null))
                    menu.add(18, position, 0, R.string.audio_context_menu_clear_resume);
                // Deleting the download works with or without the bound cache service, because
                // case 19 falls back on a DELETE intent.
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Selected item in context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in populateContextMenu; an id of -1 goes straight
        // to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        else
        {
            switch (item.getGroupId())
            {
                case GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Get the metadata, then get title, album, artist, year, and descriptions.
                            pendingTrackItem = audioItem;
                            // Dialog 3 is the progress dialog. onPrepareDialog starts the fetch
                            // for pendingTrackItem, and a result later replaces it with dialog 2.
                            showDialog(3);
                        }
                    }
                }
                break;
                case GROUP_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        // Without write-settings access the request is parked and the user is sent
                        // to grant it. Otherwise the storage permission is checked next, and the
                        // sound is set only after both steps pass.
                        if (canWriteSettings())
                            checkStoragePermissionThenSet(GROUP_RINGTONE, trackIndex);
                        else
                            requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
                case GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermissionThenSet(GROUP_NOTIFICATION_SOUND, trackIndex);
                        else
                            requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
                case GROUP_ALARM_SOUND:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermissionThenSet(GROUP_ALARM_SOUND, trackIndex);
                        else
                            requestWriteSettingsPermission(GROUP_ALARM_SOUND, trackIndex);
                    }
                }
                break;
                case GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Example: title "Song", artist "A", year "2001" gives the
                                // listening_to text around "Song (A, 2001)", followed by the uri
                                // when it is shareable.
                                String label = buildTrackLabel(audioItem);
                                String message = label.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getShareName(this, themeDefault))
                                        : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;
                case 15: // Play
                {
                    // Same as tapping the row: playTrackAt hands the playlist to the service and
                    // asks it to play this index.
                    playTrackAt(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: // Pause
                {
                    // Pause and stop act only when the service holds this playlist and the track
                    // is its current one. A command meant for this list can then never pause another
                    // list's playback.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        // The pause request goes through startService, with the service's own
                        // action name and class, rather than through a direct call on the bound
                        // object.
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 17: // Stop
                {
                    // Same guard as pause, so a stop chosen on this list cannot end another list's
                    // playback.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 18: // Remove
                {
                    boolean removed = false;
                    if (audioService != null && playlist != null)
                    {
                        // The service's current track is reset by seeking to 0, and its cache
                        // entry size is zeroed when the cache service is there. Any other track
                        // only has its cache entry zeroed, which needs the cache service. The list
                        // is redrawn only if one of these happened.
                        boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        boolean isServiceTrack = false;

                        if (serviceHasPlaylist)
                        {
                            if (playlist.isCurrentIndex(trackIndex))
                                isServiceTrack = true;
                        }

                        // If this was the current item and service was playing,
                        // reset the service so no track will play when it is restarted.
                        if (isServiceTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            // Skipped without the cache service, in which case only the seek
                            // happens.
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);

                            removed = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
                                removed = true;
                            }
                        }
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
                case 11: // Download, then play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (!audioItem.source.isLive())
                            {
                                Intent intent;
                                // Create intent for the track player, which plays the track after the download.
                                int requestCode = RequestCodes.nextRequestCode();

                                Playlist pl = playlist;

                                String title = audioItem.title;

                                intent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                // The track index travels with the play request, so the player can
                                // find the track in the playlist once it has loaded it.
                                intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);

                                if (pl != null)
                                {
                                    // Save a link to our playlist.
                                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYLIST_ID", pl.playlistId);
                                }

                                // Tell player which playlist manager to use.
                                intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYLIST_MANAGER_PREFIX", getManagerPrefix());

                                // Put the current track name in the notification.
                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TITLE", title);
                                }

                                // Let the player load the playlist.
                                Intent loadIntent = createManagerLoadIntent(screenName + "_playlist.json");

                                // The load PendingIntent targets the same file savePlaylist
                                // writes, screenName + "_playlist.json".
                                PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0);
                                intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                // If no PendingIntent comes back, nothing is downloaded and the
                                // unable_to_start toast is shown.
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (autoPlayIntent != null)
                                {
                                    // With the cache service bound, the download starts on it
                                    // directly. Otherwise a DOWNLOAD intent with AUTOPLAY set to
                                    // true starts the cache service, carrying the same autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    }
                                    else
                                    {
                                        intent = new Intent(
                                                "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", true);
                                        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                        this.startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (!audioItem.source.isLive())
                            {
                                Intent intent;
                                // The plain download follows the same two routes as case 11, but
                                // with AUTOPLAY set to false and no PendingIntent.
                                if (audioCacheService == null)
                                {
                                    intent = new Intent(
                                            "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                                else
                                    audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case 13: // Cancel
                {
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Cancelling is keyed by the track's uri, the same key the
                                // download cases start with.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case 14: // Play
                {
                    playTrackAt(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 19: // Delete from cache
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Delete uses the bound cache service when present. Otherwise a DELETE
                            // intent keyed by the uri starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }

        // Every handled group, including those whose conditions failed, reports the item as
        // consumed.
        return true;
    }

    /**
     * Build the track label, which includes info from AudioItem fields.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        // A null item gives an empty label, which is still wrapped in the listening_to text at the
        // end.
        String label = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            // Without a title the uri stands in, with no details and no second copy of the uri.
            if (title == null || title.length() == 0)
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    label = audioItem.uri;
            }
            else
            {
                label = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses, joined by commas and in the order artist, album,
                // year. Example: album "B" and year "1999" with no artist gives "Title (B, 1999)";
                // with none of the three there are no parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    label += " (";

                    if (hasArtist)
                    {
                        label += artist;

                        if (hasAlbum)
                        {
                            label += ", " + album;
                        }

                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        label += album;

                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        label += year;
                    }

                    label += ")";
                }

                // When hasShareableUri is true the uri follows the label after a single space.
                if (audioItem.hasShareableUri())
                {
                    // The check keeps the uri from being glued to an empty label; here the label
                    // holds at least the title.
                    if (label.length() > 0)
                        label += " ";
                    label += audioItem.uri;
                }
            }
        }

        // Even an empty label is wrapped, so callers always receive the formatted listening_to
        // text.
        return getString(R.string.listening_to, label);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 50, from requestWriteSettingsPermission, is handled here. The user can come
        // back without granting, so access is checked again instead of relying on resultCode.
        switch (requestCode)
        {
            case 50: // write settings permission
            {
                if (canWriteSettings())
                {
                    // With access now granted, the parked request moves on to the
                    // storage-permission step.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        checkStoragePermissionThenSet(pendingSoundType, pendingTrackIndex);
                }
                else
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
            default:
            {
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkStoragePermissionThenSet(int type, int track)
    {
        // The request is parked again even when it came from onActivityResult, because the
        // permission answer may come back asynchronously.
        pendingSoundType = type;
        pendingTrackIndex = track;

        // Without storage permission, Android may ask for an explanation first (the rationale
        // dialog); either way requestPermissions is called with the sound type as request code, 1
        // to 3.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // pendingSoundType still equals the type stored above, so
                                    // the permission result arrives with request code 1, 2 or 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Get permission to write file.
                                        ActivityCompat.requestPermissions(Audio460457.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Get permission to write file.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With permission already granted the sound is set at once: GROUP_RINGTONE 1 maps to
            // TYPE_RINGTONE, GROUP_NOTIFICATION_SOUND 2 to TYPE_NOTIFICATION, GROUP_ALARM_SOUND 3
            // to TYPE_ALARM, and any other value does nothing.
            switch (type)
            {
                case GROUP_RINGTONE:
                {
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case GROUP_NOTIFICATION_SOUND:
                {
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case GROUP_ALARM_SOUND:
                {
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                {
                }
                break;
            }
            // The pending request is no longer needed.
            pendingSoundType = -1;
            // Cleared here because no permission result will follow on this path.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Set a track as ringtone, notification sound or alarm sound.
     */
    private void setTrackAs(int trackIndex, int type)
    {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and, for a ringtone, a phone radio. Each failure shows its own toast and stops.
        // On success SetRingtoneService receives the item, the playlist folder and the type, and
        // reports back through SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                else
                    audioItem = null;

                if (audioItem != null)
                {
                    // A live stream has no fixed file to use as a sound, so it is refused with the
                    // sound type named in the message.
                    if (audioItem.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without a phone radio; only the
                    // ringtone is refused there.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder travels with the item so the service can locate an asset
                    // track, which onPrepareDialog likewise opens as folder plus uri.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Display name of a ringtone type.
     */
    private String getSoundTypeName(int type)
    {
        int stringId;
        // Alarm is tested first. Ringtone and notification are matched in the switch, and any
        // other value throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    stringId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    /**
     * Called when a permission request completes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1, 2 and 3 are the sound type codes that checkStoragePermissionThenSet
            // passed to requestPermissions. Here pendingTrackIndex holds the track index stored
            // there. Each case maps the code back to its RingtoneManager type, so these cases, the
            // context menu groups and the type switch in checkStoragePermissionThenSet must keep
            // the same numbering.
            case GROUP_RINGTONE:
            {
                // Android may hand back an empty result array when the request is interrupted, so
                // the length is checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case GROUP_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case GROUP_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Cleared after every result, including denials and codes handled by the superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Start the service that loads the saved playlist.
     *
     * @param maxAge maximum age of playlist, in milliseconds, before it is considered "out of date"
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The receiver registered in onStart handles the manager's LOADED and NOT_LOADED
        // broadcasts for this prefix.
        Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass());
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", screenName + "_playlist.json");

        // onCreate passes one day, or 0 while track info is pending so that any saved copy counts
        // as out of date. onRestart passes one day.
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleId);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own root id instead of giving them the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons live in the controls just inflated, so they can be found only after the
        // stub.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet chosen. It is filled with the theme's accent color, which later goes to
        // ThemeColors.getShareName for the fallback share text.
        if (themeDefault == -1)
            themeDefault = ThemeColors.getAccentColor(this);

        /*
         * Restore state.
         */
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            // An open track info dialog and a fetch still running (a saved item) both count as
            // pending track info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service has reconnected and can
            // supply its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if a track number was passed in.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opened fresh and not from the notification, autoPlayPending is true, so with no
        // AutoPlayTrack, track 0 plays once the service is free. Opened from the notification or
        // recreated, only an explicit AutoPlayTrack can start playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When no load is already running, an expandable playlist is loaded through the manager
        // and any other is built here from the resource arrays.
        if (!isManagerLoading())
        {
            playlistExpandable = Playlist.isExpandable(this, typesId, filesId);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The same value that onRestart passes.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Pending track info sets maxAge to 0, so a saved playlist is treated as out of
                // date and the list is rebuilt.
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Create the playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = playlistPath;
                Playlist.Builder resourceBuilder = builder.fromResources(this, filesId, titlesId, descriptionsId, typesId);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                // The playlist id and class name are the same as in expandPlaylist, so both ways
                // of building the playlist tag it the same way.
                resourceBuilder.className = this.getClass().getName();

                // A non-expandable playlist is used right away, with no round trip through the
                // manager.
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a first start they are worked out
            // again.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
            }

            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (isManagerExpanding())
                showRefreshMenu();
        }

        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Get the display rotation so we can
        // detect when it changes.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColors take the colors from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it
        // is fetched. showTrackInfo moves the screen from 3 to 2.
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both OK and cancel clear the flag, so the next save no longer
                                // records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and its timeout. removeDialog discards the
                        // dialog object, so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            stopDialogTrackInfoTimeout();
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields, hiding each empty section.
     */
    void updateTrackInfoDialog()
    {
        // Each of artist, album, year, stream status and description shows its heading, rule and
        // text only when non-empty. A missing title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist block is the pattern repeated for album, year, stream status and
            // description; each shows or hides its three views together.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Restore the scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The saved scroll is applied in a posted runnable, after the text has been
                    // laid out, because scrolling before layout has no effect.
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs each time dialog 3 is shown and picks a fetcher. Live streams use LiveInfoTask,
        // asset tracks read the file through an asset descriptor, and anything else uses
        // RemoteInfoTask. Each started fetch also arms the give-up timeout.
        if (id == 2)
        {
            updateTrackInfoDialog();
        }
        else if (id == 3)
        {
            // A null item, for example after a restore without one, ends in the posted give-up
            // at the bottom, which removes the dialog and says so.
            final AudioItem audioItem = pendingTrackItem;
            // A null item, for example after a restore without one, ends in the posted failure
            // runnable at the bottom.
            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    // A live uri equal to lastBadHtml is not fetched again; the no-info runnable
                    // answers instead.
                    if (isNotLastBadHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        LiveInfoTask task = new LiveInfoTask(newLiveInfoListener(audioItem));
                        pendingTask = task;
                        task.execute(audioItem.uri);
                        attemptStartDialogTrackInfoTimeout();
                        return;
                    }
                    // Posting rather than running lets onPrepareDialog return before the runnable
                    // touches the dialogs.
                    handler.post(newNoTrackInfoRunnable(audioItem));
                    return;
                }

                pendingTrackItem = audioItem;
                TrackInfoListener listener = newTrackInfoListener(audioItem);
                if (audioItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3". With a null
                        // or empty folder the uri is opened alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        attemptStartDialogTrackInfoTimeout();
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened clears the pending fetch and posts the
                        // failure runnable, so the progress dialog does not stay up.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(newTrackInfoFailedRunnable());
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(audioItem.uri);
                attemptStartDialogTrackInfoTimeout();
                return;
            }

            // The handler is final and set at construction, so this post always happens for a null
            // item.
            if (handler != null)
            {
                handler.post(newTrackInfoFailedRunnable());
            }
        }
    }

    /**
     * True if the uri is not the last one that turned out to be bad.
     */
    private boolean isNotLastBadHtml(String uri)
    {
        // A null uri counts as bad too, so a live item without a uri is never fetched.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fill the track info fields from the track and its stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcast;
        // The shared empty() instance counts as no metadata, like null.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getNowPlaying().length() > 0
                    ? audioItem.title + separator + separator + metadata.getNowPlaying()
                    : audioItem.title;
            // Any non-zero status reads as online. The stream section then lists online status,
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so their sections hide in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Replace the progress dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // The timeout is stopped at once. Posting to the handler lets this be called from any
        // thread, while the dialog swap itself runs on the main thread.
        stopDialogTrackInfoTimeout();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed before dialog 2 is shown, and the scroll starts at the
                    // top for a new track.
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Gives up on a track info fetch that has not answered in time: cancels it and says so.
     */
    private final Runnable trackInfoTimeout = new Runnable()
    {
        @Override
        public final void run()
        {
            // The runnable already runs on the handler's thread, so the failure runnable is called
            // directly rather than posted.
            if (pendingTask != null)
                pendingTask.cancel(true);
            stopDialogTrackInfoTimeout();
            newTrackInfoFailedRunnable().run();
        }
    };

    /**
     * Ends the track info fetch: stops its give-up timeout and forgets the task and the item.
     */
    void stopDialogTrackInfoTimeout()
    {
        // Also clears pendingTrackItem, so a later save no longer restores a running fetch.
        handler.removeCallbacks(trackInfoTimeout);
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Starts the give-up timeout while a track info fetch is pending. A failed live fetch answers
     * nothing, so the timeout is what ends it.
     */
    void attemptStartDialogTrackInfoTimeout()
    {
        // Armed only when a task was created. postDelayed reads 2 * InfoTask.TIMEOUT as
        // milliseconds.
        if (pendingTask != null)
            handler.postDelayed(trackInfoTimeout, 2 * InfoTask.TIMEOUT);
    }

    /*
     * The track info callbacks: live stream status, tag info, no info, and giving up. A screen
     * built on this one returns its own.
     */
    protected LiveInfoTask.FetchListener newLiveInfoListener(AudioItem audioItem)
    {
        // Each hook receives this activity and the item, so the callback can report back through
        // showTrackInfo or the failure runnables.
        return new Audio460457LiveInfoListener(this, audioItem);
    }

    protected TrackInfoListener newTrackInfoListener(AudioItem audioItem)
    {
        return new Audio460457TrackInfoLoadedListener(this, audioItem);
    }

    protected Runnable newNoTrackInfoRunnable(AudioItem audioItem)
    {
        return new Audio460457NoTrackInfoRunnable(this, audioItem);
    }

    protected Runnable newTrackInfoFailedRunnable()
    {
        // Used both when an asset cannot be opened and when the give-up timeout fires.
        return new Audio460457TrackInfoFailedRunnable(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving in onPause stores the scroll before any stop or recreation.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list coming back to the front, an EXPANDED status starts a fresh
        // expansion and a SAVED status reloads the saved copy. Any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = readManagerStatus();
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // Accepts a saved playlist up to a day old; an older one should lead to NOT_LOADED and
            // then to an expansion.
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and its timeout removed, so no posted runnable acts on
        // the destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
        }
        stopDialogTrackInfoTimeout();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save info and track if dialog is being displayed.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // These keys must match the ones onCreate reads back, including "LastBad7Html" and
        // "GettingTrackInfo".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll is saved only while the dialog is visible; otherwise onCreate restores the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Get the scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh-menu flags are saved so a recreated screen keeps or drops the refresh action
        // exactly as before.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service and bind to it.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bind while the first is still connecting. onStop
            // unbinds in either state.
            serviceBinding = true;

            Intent intent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);

            bindService(intent,
                    serviceConnection,
                    BIND_AUTO_CREATE);
        }

        // Bind to the cache service.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only if none exists, and onStop unregisters and
        // clears it, so each is registered at most once per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.STATE_CHANGED");
            filter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.POSITION_CHANGED");
            filter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.TRACK_CHANGED");
            filter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // The manager's broadcasts use this screen's prefix, so a screen with another screenName
        // never reaches this receiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the seekbar.
        updateSeekBar();
    }

    /**
     * Ensure that seek bar matches the state of the player.
     * For example, if the AudioActivity is destroyed and
     * re-created while the service is playing, then
     * the seek bar needs to start in the correct state,
     * enabled if the player is playing or paused and
     * disabled if not.
     */
    private void updateSeekBar()
    {
        // The bar is looked up again here because onStop cleared it, and an earlier instance may
        // have left its own listener on it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service on another playlist, everything falls to the stopped
            // display in the else branch.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // The bar's maximum is the duration, so positions from the service and from
                    // progressUpdater share its scale.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no real title is shown yet.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();
                    String timeString;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormat.formatTime(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.formatTime(duration) : "0:00");

                    // progressUpdater starts only while playing; a paused track keeps its last
                    // position on the bar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // If the seekbar was previously created by a prior instance of
                // this activity, new event handlers will need to be associated
                // with it since the activity getting started has changed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Dragging while the service plays another playlist moves only the
                                // time text, not the playback.
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons are set from isPlaying alone; updatePlayPauseButtons adds the
                // same-playlist test.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Stopped display: disabled bar, play button, zeroed times, the no_track title,
                // and a steady time.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showTimeHint();

                // The state and cache info has changed so signal the adapter to reflect that change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // The SAVE intent carries only the file name; the playlist is handed over through
        // setManagerPlaylist just below.
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", screenName + "_playlist.json");

        // Set before startService, so the playlist is already in place when the manager gets the
        // request.
        setManagerPlaylist(playlist);

        this.startService(intent);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless it is already being saved.
        if (playlistExpandable)
        {
            // Only expandable playlists are saved, since a plain one is rebuilt from resources on
            // every create.
            if (!isManagerSaving())
                savePlaylist();
        }

        // A running sync reads the playlist and both services through this activity, so it is
        // cancelled before they are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or disconnected, is unbound too. serviceBinding is reset so
        // onStart can bind again.
        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind still connecting, which serviceBinding marks.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next setTrackTitle finds the view again in whatever layout is current.
        trackTitleView = null;
        // Invalidate the stale reference so nothing can touch it
        // until it gets updated if we get restarted.
        seekBar = null;

        hideRefreshMenu();
    }

    private void showRefreshMenu()
    {
        // With the menu built, the refresh item's action view is expanded now. Without it, the
        // request waits in startProgressPending.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    private void hideRefreshMenu()
    {
        // The pending flag is cleared in both cases, so a deferred spinner is never shown after a
        // hide.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }

        startProgressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                // Repeat choices need a playlist and fall to the superclass without one; the
                // shuffle choices below are stored even then.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                // A null message means no toast; the menu's own check mark already shows the
                // choice.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.share:
            {
                String message = "";
                Intent intent = null;

                // The service's now-playing text and its current item's shareable uri come first.
                // Then comes the playlist's current track label, and finally the listening_to text
                // with the share name. Example: "Song" playing with a shareable uri gives
                // listening_to("Song") followed by a space and the uri.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                // Reached when nothing is loaded, or when the service's text is only the no_track
                // placeholder and no shareable uri was found.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ThemeColors.getShareName(this, themeDefault));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
            }
            break;

            case R.id.refresh:
            {
                // The scroll is saved first, so the rebuilt list reopens where the user was.
                saveListScroll();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            default:
            {
                handled = false;
            }
        }

        // true skips the superclass; only unhandled ids reach it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle check.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the check marks follow changes made with the indicator
        // buttons.
        if (shuffle != null)
        {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Update the repeat mode.
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId;
                // A repeat mode not listed falls to the OFF item through the shared default.
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the Share action always shows with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is kept for showRefreshMenu and hideRefreshMenu, and a spinner
            // deferred before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
                showRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // A negative position, such as -1, is ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play the track at the specified index.
     */
    private void playTrackAt(int pos)
    {
        // The index is marked current before anything else, so a service that is not yet connected
        // still finds it later through syncPlaylistWithService or refreshList.
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter decides whether the index has an item; with no adapter or service, only the
        // current index changes.
        AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;

        // Make sure there is an entry for that track.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TRACK_INDEX", pos);
            startService(intent);

            // Cleared so the next setTrackTitle finds the view again, since the title is about to
            // change.
            trackTitleView = null;

            // onServiceConnected sets serviceBound.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDark, int darkAccent)
    {
        // A swatch of -1 leaves the controls' background as it is.
        if (swatchDark != -1)
        {
            toolbarColor = swatchDark;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }

        // darkAccent may be -1, in which case applyToolbarColors reads the toolbar theme instead.
        applyToolbarColors(darkAccent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     * Set the various controls to the specified color.
     * If the color is -1, it is taken from the toolbar_theme, if any.
     *
     * The tint color defaults to the accent color,
     * unless themed, in which case it is derived from the toolbar theme.
     */
    private void applyToolbarColors(int darkAccent)
    {
        // With -1 the accent comes from the toolbar theme; a real swatch color becomes the accent
        // directly.
        if (darkAccent == -1)
        {
            int themeType = ThemeAttributes.getAttributeResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme has no toolbar_theme attribute, and accentColor keeps its previous
            // value.
            if (themeType != 0)
            {
                darkAccent = ThemeAttributes.getActiveColor(ThemeAttributes.getThemeColor(this, themeType));
                accentColor = darkAccent;
            }
        }
        else
        {
            accentColor = darkAccent;
        }

        // The tint starts equal to the accent. With a toolbar theme it becomes the theme's
        // inactive color derived from the accent, which marks shuffle and repeat as off.
        tintColor = accentColor;

        int toolbarThemeType = ThemeAttributes.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeType != 0)
        {
            tintColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemeColor(this, toolbarThemeType), accentColor);
        }

        // Set the icon and text colors.
        ImageView button = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both times take the accent; shuffle and repeat
        // take the tint until a mode turns them on.
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /*
     * Returns true if the service is associated with this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False when either side is missing. Otherwise isSameAs decides, and that is how receivers
        // and controls ignore another playlist's playback.
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int trackIndex;

            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.prev:
                {
                    // With the service on this playlist, prev and next go to the service.
                    // Otherwise they only move the playlist's current index and redraw the list,
                    // without playing anything.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                    // Each press toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
                    // new state.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

                    // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
            } // end switch
        }
    }

    private void expandPlaylist()
    {
        // The EXPAND request is sent to the manager class from getManagerClass, under this
        // screen's prefix.
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getManagerClass());

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = playlistPath;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.className = this.getClass().getName();

        // The manager receives a playlist built without fromResources that carries only the id,
        // class and modes. The arrays come separately through the resource ids below.
        setManagerPlaylist(builder.build());

        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", screenName + "_playlist.json");

        // The expanded playlist is also saved, so the next onRestart with a SAVED status can
        // reload it.
        intent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshMenu();
    }

    /**
     * Bring the service's copy of the playlist in line with the given playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // When the service holds a different object for the same playlist, its current track is
        // located in the new one. The service's own index is used if it still matches the current
        // item; otherwise the item is searched for, and then its uri. Example: the service's track
        // moved from index 3 to 5, so indexOf gives 5 and that becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A playlist of another identity leaves the service's playback alone, and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // -1, or an index whose item no longer matches the playing track, forces a
                    // search.
                    if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // A failed search (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so the list shows whether
                // the track plays or is paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached for the same playlist, or when the service held none; then the service is
            // handed the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set the repeat mode of the playlist and the service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String outputMsg)
    {
        // The mode goes to the service and the playlist, then the icon, then the store under
        // REPEAT_MODE. A toast appears only when a message is given, which the indicator does and
        // the menu does not.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Stored under REPEAT_MODE, which loadSavedRepeatMode reads back for every later playlist.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (outputMsg != null && outputMsg.length() > 0)
            showToast(outputMsg);
    }

    /**
     * Set the shuffle mode of the playlist and the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String outputMsg)
    {
        // Turning shuffle on reshuffles the local playlist at once.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from the local one,
            // so a shared or identically ordered list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (outputMsg != null && outputMsg.length() > 0)
            showToast(outputMsg);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE. The cancel listener covers back and touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean enabled)
    {
        // The pause button shows only when enabled and the service is on this playlist; otherwise
        // play shows. Example: the service plays another screen's list, so this screen still shows
        // play.
        boolean isPlaying = enabled && isPlayingThisPlaylist();

        // Re-get the button in case the music control layout was not inflated earlier.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCacheFilePresent(String path)
    {
        // False when the cache service is missing or the path is empty. Otherwise the file at the
        // cache service's path for that uri must exist.
        boolean result = false;

        if (audioCacheService != null)
        {
            if (path != null && path.length() > 0)
            {
                String cachePath = audioCacheService.getItemPath(path);
                File file = new File(cachePath);
                result = file.exists();
            }
        }

        return result;
    }

    private CacheSyncTask cacheSyncTask;

    private void startCacheSyncTask()
    {
        // Each call replaces the reference, so onStop cancels only the latest task.
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, so doInBackground can read it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private AudioCacheService audioCacheService;

    /*
     * Brings the cache states of the playlist's tracks in line with the
     * files on disk and with the track the service is playing.
     * Returns true if any state was changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The outer activity, set by startCacheSyncTask; every read in doInBackground goes through
         * it.
         */
        Audio460457 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... args)
        {
            boolean result = false;

            // Both are read on the worker thread. Without a playlist or a cache service the result
            // is false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Connection state is read once for the whole pass, so every track is judged by
                // the same network state.
                boolean isOnWifi = ConnectionState.isWifi();
                boolean isConnected = ConnectionState.isConnected();

                if (activity.audioService != null)
                {
                    boolean isServicePlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // track here counts as current.
                    AudioItem currentItem = isServicePlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;

                        // Is this the track the service is playing?
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // Tracks with no cache entry are left alone, apart from the current-track
                        // step below.
                        if (activity.audioCacheService.hasEntry(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            if (cacheItem.complete)
                            {
                                // A complete track is only kept complete on Wifi with its file present.
                                if (!(isOnWifi && activity.isCacheFilePresent(path)))
                                {
                                    activity.audioCacheService.setItemComplete(path, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry is promoted to complete under the same
                                // Wifi-and-file test, or reset to NONE.
                                if (isOnWifi && activity.isCacheFilePresent(path))
                                {
                                    activity.audioCacheService.setItemComplete(path, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queue the track again if its state is QUEUED so the download will resume.
                            if (isConnected && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // A QUEUED remote, non-live track is queued again while connected,
                                // so an interrupted download resumes.
                                if (item.isRemote() && !item.source.isLive())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlayingThisPlaylist || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING mark left on a track the service no
                                // longer plays falls back to STOPPED.
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Set the state of the track that the service is currently playing.
                        if (isServicePlayingThisPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState cacheState;
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // entry as it is.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                // Stopped or preparing skips this track without marking a change.
                                if (!activity.audioService.isPaused())
                                    continue;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(path, cacheState);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the complete and DOWNLOADED rules run, and playback
                    // marks are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;

                        if (activity.audioCacheService.hasEntry(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            if (cacheItem.complete)
                            {
                                // Complete on Wifi with the file present is the only case left
                                // unchanged; every other complete entry is marked incomplete.
                                if (isOnWifi && activity.isCacheFilePresent(path))
                                    continue;

                                activity.audioCacheService.setItemComplete(path, false);
                            }
                            else
                            {
                                // Entries that are neither complete nor DOWNLOADED are skipped and
                                // do not count as a change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isOnWifi && activity.isCacheFilePresent(path))
                                    activity.audioCacheService.setItemComplete(path, true);
                                else
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            boolean isListChanged = result;
            // The list is redrawn only if something changed and onStop did not cancel the task.
            if (!isCancelled() && isListChanged && activity.recyclerView != null)
            {
                // We need to signal the adapter to reset.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is not found, so saved state and later
        // comparisons see the newest text.
        statusText = title;

        // The view is found on demand, because the controls can be inflated after the first title
        // is set.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Stop blinking the current time and leave it visible.
     */
    private void showTimeHint()
    {
        // Both stop and reveal are skipped while currentTimeView is still null; setCurrentTimeText
        // finds it on its first use.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current time.
     */
    private void blinkTimeHint()
    {
        // Paired with showTimeHint: each state that ends a pause calls that method to stop the
        // blinking.
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new mode message replaces the one on screen instead of
            // queueing behind it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Created lazily by showToast on the first message and kept for the activity's lifetime.
     */
    private Toast toast = null;

    private void refreshList()
    {
        // Called before onCreate has set the view, this does nothing at all.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this screen's row layout; later calls only point
        // it at the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, rowLayoutId);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after the adapter has rows, so the saved position exists to
        // scroll to.
        restoreListScroll();

        // Without the service, auto-play waits; onServiceConnected applies the same rules when the
        // service connects.
        if (playlist != null && audioService != null)
        {
            // Start playing the requested track if the service is free for it.
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // An auto-play request starts only when the service is stopped, or paused on
                // another playlist. A pause on this playlist is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingThisPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean serviceIsPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingThisPlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void resetPlaybackDisplay()
    {
        // Found again when cleared, since onStop sets seekBar to null.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // Shuffle on keeps the current drawable and tints it with the accent. Off restores the
            // plain shuffle drawable with the dimmer tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF share the plain
            // drawable and differ only by color: accent for all tracks, tint for off.
            switch (repeatMode)
            {
                case OFF:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Update the shuffle and repeat icons based on stored settings (or defaults if no stored settings).
     */
    private void refreshModeIcons()
    {
        // Both indicators are drawn from the stored modes, so they match the check marks
        // onPrepareOptionsMenu sets.
        Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
        updateRepeatIcon(repeatMode);
    }

}
