package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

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
import android.content.res.AssetFileDescriptor;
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
 * List screen for one playlist. It drives the AudioService through intents and keeps the shuffle
 * and repeat choices in shared preferences.
 */
public class Audio460304
        extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static final String EVENT_NAME_SUFFIX = "_event";

    // Checks whether or not the parent activity is reachable
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private static boolean defaultFlag = true;
    // Toolbar color from swatch
    private int toolbarSwatch;
    // Accent color
    int accentColor = -1;
    // Pending sound type and track index while waiting for permissions
    private int pendingSoundType = -1;
    /**
     * -1 in either pending field means nothing is pending. Both are set and cleared together.
     */
    private int pendingTrackIndex = -1;
    // Type of player to use
    private PlayerType playerType = PlayerType.STREAM;
    // Current track title text
    private String statusText;
    // Toast object
    private Toast toast = null;
    // Toolbar icon colors
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Audio service
    private AudioService audioService;
    /**
     * True only between onServiceConnected and unbinding or disconnection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Context and options menu settings
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    private View trackInfoView;
    // Blinks the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility, so the time shows on one tick and hides on the next. A
            // null view skips the tick without flipping.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    // Handler for delayed operations
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no auto-play. It is set from the AutoPlayTrack extra and consumed on the first
     * play.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Set the audio service object
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlaybackUi();

            // Set up the blink timer
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Update the service's playlist
            if ((playlist != null) && (audioService != null))
            {
                // Get the service's queue
                Playlist queue = audioService.getPlaylist();

                // Do we have one?
                if ((queue == null) || (queue.size() == 0))
                {
                    // Update the service queue
                    audioService.setPlaylist(playlist);
                    // An empty service queue takes this playlist, starting from the top with no
                    // resumed playback.
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }
                else
                {
                    // Is this the same queue we have?
                    if (playlist.isSameAs(queue))
                    {
                        // Use the queue
                        playlist = queue;
                        // The service's queue object replaces the activity's own. Both sides then
                        // share one Playlist and see the same current index and order.
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);

                        // Get the UI adapter
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(queue);
                    }
                }

                // Is auto-play requested?
                if (autoPlayTrackIndex >= 0)
                {
                    // Play the requested track
                    playTrack(autoPlayTrackIndex);

                    // Clear the pending auto-play
                    autoPlayTrackIndex = -1;
                    // An explicit track index from the launching intent wins over first-time
                    // auto-play. Both are consumed so a later reconnect does not play again.
                    autoPlayFirstPending = false;
                }
                else
                {
                    // Is a first-time auto-play pending?
                    if (autoPlayFirstPending)
                    {
                        // Play from the beginning of the queue
                        playTrack(0);

                        // First-time auto-play is no longer pending
                        autoPlayFirstPending = false;
                    }
                }
            }

            // The indicators are refreshed after binding because the shuffle and repeat lookups
            // can fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Set the cache service object
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            // Set the cache file to use and merge the activity's own cache file into it
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Order matters: the current file is set before the activity's own file is merged into
            // it.
            audioCacheService.mergeAndDelete("Audio460304_cache.dat");

            // Check the playlist's cache states against the files and the playback state
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheManager = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh action is waiting for the options menu. It is saved across restarts.
     */
    private boolean progressRefreshPending;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    AudioItem pendingInfoItem;
    InfoTask infoTask;
    volatile String lastBadHtml;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    private boolean playlistExpandable;
    private boolean autoPlayFirstPending;
    private boolean retainingInstance;
    private boolean refreshActionNeeded;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheTask;
    /**
     * Runnable that is used to update the track playback progress display.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // The updater reschedules itself every 1000 ms while playing. Once paused or
                    // stopped, the loop ends until refreshPlaybackUi posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns the text shared for an item.
     *
     * @param item The AudioItem for which to build a description.
     * @return A string describing the item.
     */
    private String describeItem(AudioItem item)
    {
        // For example, title "Song", album "Best" and artist "Band" give "Song (Best, Band)". With
        // a shareable URI, a space and the URI follow. Without a title only the URI is used, and
        // with neither the text is empty.
        String description = "";

        if (item != null)
        {
            // Do we have a name?
            if (item.title != null && item.title.length() > 0)
            {
                // Initialize values
                description = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Do we have anything to add?
                if (haveAlbum || haveArtist || haveYear)
                {
                    // Start with the name
                    description += " (";

                    // Do we have an album?
                    if (haveAlbum)
                    {
                        // Add the album
                        description += album;

                        // Do we have an artist?
                        if (haveArtist)
                            // Add the artist
                            description += ", " + artist;

                        // Do we have a year?
                        if (haveYear)
                            // Add the year
                            description += ", " + year;
                    }
                    else
                    {
                        // Do we have an artist?
                        if (haveArtist)
                        {
                            // Add the artist
                            description += artist;

                            // Do we have a year?
                            if (haveYear)
                                // Add the year
                                description += ", " + year;
                        }
                        else
                        {
                            // Do we have a year?
                            if (haveYear)
                                // Add the year
                                description += year;
                        }
                    }

                    // Finish the name
                    description += ")";
                }

                // Should the URI be shared as well?
                if (item.hasShareableUri())
                {
                    // Add the space after the description if it exists
                    if (description.length() > 0)
                        description += " ";

                    // Add the URI
                    description += item.uri;
                }
            }
            // Do we have a URI?
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // Use it
                description = item.uri;
            }
        }

        // The result always goes through the listening_to format, even when the description is
        // empty.
        return (getString(R.string.listening_to, description));
    }

    /**
     * Called when the user clicks on an item in the list.
     *
     * @param position The item's zero-based index in the list.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Is this a valid item?
        if (position < 0)
            return;

        // Play the item
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Populates the context menu for a list item.
     *
     * @param menu     The menu to populate.
     * @param position The item's zero-based index in the list.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Is the index valid?
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            // Get the selected item
            AudioItem selectedItem = playlist.getItem(position);
            // Group ids select the action in onContextItemSelected, and each item id is the row
            // position.
            if (selectedItem != null)
            {
                // Set the title
                menu.setHeaderTitle(selectedItem.title);

                // Add the track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Set the generic title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the ringtone option if the device has telephony
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            // Add the notification sound
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            // Add the alarm sound
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Add the share option
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Add the download and playback options (groups 11 to 19) for a remote track that is not live
            if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(15, position, 0, R.string.audio_context_menu_play);

                // Pause and stop act only on the service's current track of this playlist
                boolean isServiceTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isServiceTrack)
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (isServiceTrack || ((audioService != null) && (audioCacheService != null)))
                    menu.add(18, position, 0, R.string.audio_context_menu_clear_resume);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Returns a string identifying this type of activity.
     *
     * @return The string identifying this type of activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns the title of this activity.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio460304_activity_title);
    }

    /**
     * Returns whether or not this activity handles the custom window color.
     *
     * @return false.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether or not this activity is a detail view.
     *
     * @return false.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns true if the parent activity, if any, is reachable, or false otherwise.
     *
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Returns true if the Activity should show the toolbar, or false otherwise.
     *
     * @return true if the Activity should show the toolbar, or false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used when opening the system write-settings screen in
            // requestWriteSettingsPermission. The result code is not checked, only whether the
            // grant now exists.
            case 50:
                // Do we have write settings permission now?
                if (canWriteSettings())
                {
                    // Yes - set the track using the pending type and index
                    if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                        setSoundWithStoragePermission(pendingSoundType, pendingTrackIndex);
                }
                else
                {
                    // No - clear the pending type and track index
                    pendingSoundType = -1;
                    // Declining on the settings screen abandons the pending sound rather than
                    // asking again.
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the service this playlist and starts at its current index, or at 0 without a
        // playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Set the playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Asynchronously start playing
                Intent locIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                locIntent.putExtra(
                        "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);
                startService(locIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent locIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(locIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent locIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(locIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // If this playlist is playing, the service moves to the previous track. Otherwise only
            // the local cursor moves and the rows redraw. Without a playlist a toast is shown.
            if (isPlayingThisPlaylist())
            {
                Intent locIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(locIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();

        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent locIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(locIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the state
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle the state
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (mode)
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
            }
        }
    }

    /**
     * Called when a context menu option for the specified MenuItem is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Is this a context item?
        int listPosition = item.getItemId();
        // The item id carries the row position and the group id carries the action. An id of -1 is
        // left to the superclass.
        if (listPosition != -1)
        {
            // Handle the item based on group
            Intent locIntent;
            // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 handle
            // downloads and playback. Unknown groups go to the superclass.
            switch (item.getGroupId())
            {
                case 1:      // Ringtone

                    // Each sound choice needs the write-settings grant first. Without it the
                    // choice is parked and the user is asked.
                    if (ringtoneMenuEnabled)
                    {
                        // Is write settings permission granted?
                        if (canWriteSettings())
                            // Set the ringtone if we can
                            setSoundWithStoragePermission(1, listPosition);
                        else
                            // Get write settings permission
                            requestWriteSettingsPermission(1, listPosition);
                    }
                    break;

                case 2:      // Notification sound

                    if (notificationMenuEnabled)
                    {
                        // Is write settings permission granted?
                        if (canWriteSettings())
                            // Set the notification sound if we can
                            setSoundWithStoragePermission(2, listPosition);
                        else
                            // Get write settings permission
                            requestWriteSettingsPermission(2, listPosition);
                    }
                    break;

                case 3:      // Alarm sound

                    if (alarmMenuEnabled)
                    {
                        // Is write settings permission granted?
                        if (canWriteSettings())
                            // Set the alarm sound if we can
                            setSoundWithStoragePermission(3, listPosition);
                        else
                            // Get write settings permission
                            requestWriteSettingsPermission(3, listPosition);
                    }
                    break;

                case 4:      // Share

                    if (shareMenuEnabled)
                    {
                        // Initialize the intent
                        Intent shareIntent = null;

                        // Do we have a playlist?
                        if (playlist != null)
                        {
                            // Get the track
                            AudioItem track = playlist.getItem(listPosition);

                            // Did we get it?
                            if (track != null)
                            {
                                // Describe the track
                                String description = describeItem(track);
                                if (description.length() == 0)
                                    // Use a generic description
                                    description = getString(R.string.listening_to, ThemeColors.getShareName(this, accentColor));

                                // Create the intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                        }
                        else
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();

                        // Did we create a share intent?
                        if (shareIntent != null)
                            // Start activity with the share intent
                            startActivity(shareIntent);
                    }
                    break;

                case 6:      // Track info

                    // Do we have a playlist?
                    if (playlist != null)
                    {
                        // Get the track item
                        AudioItem track = playlist.getItem(listPosition);

                        // Did we get it?
                        if (track != null)
                        {
                            // Save the track info
                            pendingInfoItem = track;

                            // Get the track info
                            showDialog(3);
                        }
                    }
                    break;

                case 11:     // Download and start playback

                    // Do we have a playlist?
                    if (playlist != null)
                    {
                        // Get the track
                        AudioItem track = playlist.getItem(listPosition);

                        // Is the track not null and can it be downloaded?
                        if ((track != null) && track.isRemote() && !track.source.isLive())
                        {
                            // Each PendingIntent gets a fresh request code. PendingIntents that
                            // differ only in extras would otherwise count as the same one and keep
                            // the older extras.
                            int autoPlayIntentRequestCode = RequestCodes.nextRequestCode();

                            final Playlist localPlaylist = playlist;

                            String title = track.title;
                            Intent playIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TRACK_INDEX", listPosition);
                            playIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null)
                                playIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYLIST_ID", localPlaylist.playlistId);
                            playIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYLIST_MANAGER_PREFIX", Audio460304_PlaylistManager.getPrefix());

                            if ((title != null) && (!title.isEmpty()))
                                playIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TITLE", title);

                            Intent loadIntent = Audio460304_PlaylistManager.buildLoadIntent(this, "Audio460304_playlist.json");
                            // The load intent is wrapped with its own request code so it does not
                            // collide with the play PendingIntent.
                            playIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                            // Create the PendingIntent from the Intent
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // Is cache service bound?
                                if (audioCacheService != null)
                                {
                                    // Download and start playback
                                    audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    // Download and start playback
                                    locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    // Without a bound cache service the download is requested by
                                    // an intent to the application context, carrying the same
                                    // autoplay PendingIntent.
                                    locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", track.uri);
                                    locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", true);
                                    locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    // Send the intent to the service
                                    startService(locIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                // Warn the user
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();

                        }
                    }
                    break;

                case 12:     // Download only

                    // Do we have a playlist?
                    if (playlist != null)
                    {
                        // Get the track
                        final AudioItem track = playlist.getItem(listPosition);

                        // Is the track not null and can it be downloaded?
                        if ((track != null) && track.isRemote() && !track.source.isLive())
                        {
                            // Is cache service bound?
                            if (audioCacheService != null)
                            {
                                // Download the file
                                audioCacheService.download(track.uri);
                            }
                            else
                            {
                                // Send an intent to the service to download the file
                                locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", track.uri);
                                locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUTOPLAY", false);

                                // Post the intent
                                startService(locIntent);
                            }
                        }
                    }
                    break;

                // This only acts with a bound cache service. Unlike group 19, it has no intent
                // fallback.
                case 13:     // Cancel download

                    // Do we have a playlist and a bound cache service?
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        // Get the track
                        final AudioItem track = playlist.getItem(listPosition);

                        // Cancel its queued or running download
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                // Both play-from-cache entries simply play the row.
                case 14:     // Play from cache (Play button)
                case 15:     // Play from cache (Play menu)

                    playTrack(listPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:     // Pause playback

                    // Is audio service bound?
                    if (audioService != null)
                    {
                        // Is the list position for the track being played?
                        boolean pauseAudioService = false;
                        // Pause applies only when the row is the current track of the playlist the
                        // service is playing. Any other row is ignored.
                        if (playlist != null)
                        {
                            // Is this the currently active playlist and does the selected track match the current track?
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(listPosition))
                                pauseAudioService = true;
                        }

                        if (pauseAudioService)
                        {
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:     // Stop playback

                    // Is audio service bound?
                    if (audioService != null)
                    {
                        // Is the list position for the track being played?
                        boolean stopAudioService = false;
                        // As with pause, only the service's current track of this playlist is
                        // stopped.
                        if (playlist != null)
                        {
                            // Is this the currently active playlist and does the selected track match the current track?
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(listPosition))
                                // Yes - stop the track
                                stopAudioService = true;
                        }

                        // Stop the audio service
                        if (stopAudioService)
                        {
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:     // Clear resume

                    // This resets the saved resume position to 0. For the service's current track
                    // the service also seeks to 0. Other rows need a bound cache service, or
                    // nothing changes.
                    boolean clearedResume = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        // Is this the currently active playlist and does the selected track match the current track?
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(listPosition))
                        {
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getItemKey(listPosition), 0);
                            clearedResume = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemKey(listPosition), 0);
                                clearedResume = true;
                            }
                        }

                        if (clearedResume)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:     // Delete cache item

                    // Do we have a playlist?
                    if (playlist != null)
                    {
                        // Get the track
                        AudioItem track = playlist.getItem(listPosition);

                        // Is the track not null?
                        if (track != null)
                        {
                            // Is cache service bound?
                            if (audioCacheService != null)
                            {
                                // Delete the cached file
                                audioCacheService.deleteCache(track.uri);
                            }
                            else
                            {
                                // Send an intent to the service to delete the cached file
                                locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FROM_URI", track.uri);

                                // Send the intent to the service
                                startService(locIntent);
                            }
                        }
                    }
                    break;

                default:
                    return (super.onContextItemSelected(item));
            }

            return true;
        }

        return (super.onContextItemSelected(item));
    }

    /**
     * Sets up the music controls, the track list and the playlist.
     *
     * @param savedInstanceState The previously saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the parent handler
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio460304_activity_title);

        // Add the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflate the controls into place
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it with the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Set click listeners for the controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. This line and later adapter lookups assume it is
        // present.
        recyclerView.setHasFixedSize(true);

        // Create the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent as not yet resolved.
        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);

        // Restore the saved state
        boolean needShowDialog;
        if (savedInstanceState != null)
        {
            // Get values
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The track info dialog is reopened if it was showing or if an info load was still
            // pending.
            needShowDialog = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                needShowDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            needShowDialog = false;

        // Store the launching intent's data
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. The index is played once the service is bound or the adapter
            // is refreshed.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No beginning automatic playback is pending
        autoPlayFirstPending = false;

        // Build the playlist from static data unless the playlist manager is loading or expanding
        if (!Audio460304_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460304_track_types, R.array.Audio460304_track_files);

            // An expandable playlist is loaded through the manager and arrives later by broadcast.
            // Otherwise it is built now from the resource arrays.
            if (playlistExpandable)
            {
                // Show the refresh action
                refreshActionNeeded = true;

                // Load the playlist
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // A max age of 0 is passed when the track info dialog is being restored.
                if (showingTrackInfo || needShowDialog)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // Create the playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // The id must match the one used in expandPlaylist.
                builder.playlistId = "Audio460304/playlist_1";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio460304_track_files, R.array.Audio460304_track_titles, R.array.Audio460304_track_descriptions, R.array.Audio460304_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                // Build the adapter data
                refreshAdapter();
            }
        }
        else
        {
            // Show the refresh action if we are expanding and rotating the device
            if (savedInstanceState == null)
            {
                // A fresh launch recomputes expandability. After a restore, the saved flags are
                // kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460304_track_types, R.array.Audio460304_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Start showing the "refreshing" action if we are still expanding
            if (Audio460304_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Process ads for the layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply toolbar theming
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Dialog 2 shows the track info. Dialog 3 is the progress dialog shown while the info
            // loads.
            case 2:
                // Track info

                // Get the UI elements
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both close paths clear the flag so the dialog is not reopened after a
                        // restore.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Get the track info progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the load and clears the pending item so
                        // onSaveInstanceState no longer saves it. removeDialog makes the next
                        // showDialog(3) build and prepare a new dialog.
                        if (infoTask != null)
                        {
                            // Cancel the task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            // Dismiss the dialog
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu      The options menu in which you place your items.
     * @return boolean  true for the menu to be displayed, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the base menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Process the share menu item
        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Process the refresh menu item
        if (refreshActionNeeded)
        {
            // Cache the refresh item and handle refreshing now
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that was requested before the menu existed is applied now.
            if (progressRefreshPending)
                showRefreshAction();
        }
        else
        {
            // Without the refresh action, the cached item is dropped. showRefreshAction then only
            // records a pending request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call through
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Called when the delayed ad load is due.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Call through
        super.onDelayedAdLoad();

        // Reload ads for the layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancel any pending info task
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the selection of an options menu item.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the scroll position
                saveScrollPosition();

                // Start the playlist expander
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String description = "";
                // The service's now-playing text is preferred when a track is loaded, unless it is
                // the no-track text. Otherwise the playlist's current item is described.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    // Did we get a name?
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track)))
                        description = (getString(R.string.listening_to, name));

                    // Should the URI be shared as well?
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        // Did we get a name?
                        if (description.length() > 0)
                            // Add the space after the name
                            description += " ";

                        // Add the URI
                        description += currentItem.uri;
                    }
                }
                else
                {
                    // Get the current track description
                    if (playlist != null)
                    {
                        // Do we have a current track?
                        if (playlist.getCurrentIndex() != -1)
                            // Describe it
                            description = describeItem(playlist.getCurrentItem());
                    }
                }

                // Do we have a description?
                if (description.length() == 0)
                    // Use a generic description
                    description = getString(R.string.listening_to, ThemeColors.getShareName(this, accentColor));

                // Create the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                // Start activity with the share intent
                startActivity(shareIntent);

                // Indicate the item was handled
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent locIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(locIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the superclass also sees the shuffle choice.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // Don't shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Set repeat mode to all tracks
                if (playlist != null)
                {
                    // Without a playlist, the repeat choices are left to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set the repeat mode to 1 track
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Set the repeat mode to off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the scroll position
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Prepares the track info dialog (2) or starts loading the track info (3).
     *
     * @param id     The id of the managed dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills each section from the trackInfo fields and hides any section whose value
        // is null or empty.
        if (id == 2)
        {
            // Are we showing track info?
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Update the title
                TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null)
                    tvTitle.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Process the artist
                View explArtist = trackInfoView.findViewById(R.id.artist_heading);
                View explArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    // Make sure the artist section is displayed
                    if (explArtist != null)
                        explArtist.setVisibility(View.VISIBLE);
                    if (explArtistLine != null)
                        explArtistLine.setVisibility(View.VISIBLE);
                    if (tvArtist != null)
                    {
                        tvArtist.setText(trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Make sure the artist section is hidden
                    if (explArtist != null)
                        explArtist.setVisibility(View.GONE);
                    if (explArtistLine != null)
                        explArtistLine.setVisibility(View.GONE);
                    if (tvArtist != null)
                        tvArtist.setVisibility(View.GONE);
                }

                // Process the album
                View explAlbum = trackInfoView.findViewById(R.id.album_heading);
                View explAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    // Make sure the album section is displayed
                    if (explAlbum != null)
                        explAlbum.setVisibility(View.VISIBLE);
                    if (explAlbumLine != null)
                        explAlbumLine.setVisibility(View.VISIBLE);
                    if (tvAlbum != null)
                    {
                        tvAlbum.setText(trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Make sure the album section is hidden
                    if (explAlbum != null)
                        explAlbum.setVisibility(View.GONE);
                    if (explAlbumLine != null)
                        explAlbumLine.setVisibility(View.GONE);
                    if (tvAlbum != null)
                        tvAlbum.setVisibility(View.GONE);
                }

                // Process the year
                View explYear = trackInfoView.findViewById(R.id.year_heading);
                View explYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    // Make sure the year section is displayed
                    if (explYear != null)
                        explYear.setVisibility(View.VISIBLE);
                    if (explYearLine != null)
                        explYearLine.setVisibility(View.VISIBLE);
                    if (tvYear != null)
                    {
                        tvYear.setText(trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Make sure the year section is hidden
                    if (explYear != null)
                        explYear.setVisibility(View.GONE);
                    if (explYearLine != null)
                        explYearLine.setVisibility(View.GONE);
                    if (tvYear != null)
                        tvYear.setVisibility(View.GONE);
                }

                // Process Shoutcast info
                View explShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View explShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    // Make sure the Shoutcast section is displayed
                    if (explShoutcast != null)
                        explShoutcast.setVisibility(View.VISIBLE);
                    if (explShoutcastLine != null)
                        explShoutcastLine.setVisibility(View.VISIBLE);
                    if (tvShoutcast != null)
                    {
                        tvShoutcast.setText(trackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Make sure the Shoutcast section is hidden
                    if (explShoutcast != null)
                        explShoutcast.setVisibility(View.GONE);
                    if (explShoutcastLine != null)
                        explShoutcastLine.setVisibility(View.GONE);
                    if (tvShoutcast != null)
                        tvShoutcast.setVisibility(View.GONE);
                }

                View explDescription = trackInfoView.findViewById(R.id.description_heading);
                View explDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    // Make sure the description section is displayed
                    if (explDescription != null)
                        explDescription.setVisibility(View.VISIBLE);
                    if (explDescriptionLine != null)
                        explDescriptionLine.setVisibility(View.VISIBLE);
                    if (tvDescription != null)
                    {
                        tvDescription.setText(trackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);

                        // Restore the vertical scrolling position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is posted so it is applied after the view has been laid
                        // out.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    // Make sure the description section is hidden
                    if (explDescription != null)
                        explDescription.setVisibility(View.GONE);
                    if (explDescriptionLine != null)
                        explDescriptionLine.setVisibility(View.GONE);
                    if (tvDescription != null)
                        tvDescription.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Do we have track info to show?
            final AudioItem item = pendingInfoItem;
            // Live items load stream data unless the URI is the last one that failed. In that case
            // the dialog shows what the item already has.
            if (item != null)
            {
                // Is this a live item?
                if (item.source.isLive())
                {
                    // Is this new HTML?
                    if (isNewHtml(item.uri))
                    {
                        // Do the load asynchronously
                        pendingInfoItem = item;
                        LiveInfoTask.FetchListener listener = new LiveInfoTask.FetchListener()
                        {
                            @Override
                            public final void onFetchComplete(StreamMetadata result)
                            {
                                // Show the results
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onFetchError(String uri, int errorCode)
                            {
                                // A bad status page is not fetched again. Show what we have
                                if ((errorCode == LiveInfoTask.HTTP_ERROR) || (errorCode == LiveInfoTask.BAD_PAGE))
                                    lastBadHtml = uri;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        LiveInfoTask liveTask = new LiveInfoTask(listener);
                        // Kept in infoTask so that cancelling the progress dialog, or onDestroy,
                        // can stop it.
                        infoTask = liveTask;
                        liveTask.execute(item.uri);
                    }
                    else
                    {
                        // Show what we have
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Non-live items load tag data from an asset or a remote URI.
                    pendingInfoItem = item;

                    // Get the listener for results
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfoLoaded(TrackInfo info)
                        {
                            // Show what we have; this screen shows no tags
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };

                    // Is this an asset item?
                    if (item.isAsset())
                    {
                        // Do the load asynchronously
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            // Get the file name
                            String source = item.uri;

                            // Create the filename, prefixing with the directory
                            String folder = playlist.folder;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens the uri as given.
                            String filename = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + source) : source;

                            // Open the file asset
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            // Get the track info
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // Unable to open the asset file
                            e.printStackTrace();

                            // The pending item is cleared so the failed load is not retried on
                            // restore.
                            infoTask = null;
                            pendingInfoItem = null;
                            // The removal is posted rather than done directly, so it runs after
                            // this prepare call returns.
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Do the load asynchronously
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Nothing to load
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     * @param menu      The options menu.
     * @return boolean  true for the menu to be displayed, false otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            // Get the submenu
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Get the choice based on the current shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            // Get the submenu
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Get the choice based on the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Callback for the result from requesting the storage permission.
     *
     * @param requestCode  The request code, which is the pending sound type.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the pending sound types sent by setSoundWithStoragePermission.
        // A denied or empty result sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                // Is permission granted?
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set the ringtone
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // Is permission granted?
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set the notification sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            // Request code 3 is the alarm choice, which is passed on as sound type 4.
            case 3:
            {
                // Is permission granted?
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Set the alarm sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending type and track index
        pendingSoundType = -1;
        // This runs for every request code, including ones handed to the superclass, so any
        // permission result drops a pending sound.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Is the playlist expandable?
        if (playlistExpandable)
        {
            // Returning to the activity reapplies a finished expansion, or asks for the saved
            // playlist with a one-day maximum age.
            AdManager.refresh();

            // Get the playlist manager status
            final PlaylistStatus status = Audio460304_PlaylistManager.readStatus(this);

            // Are we expanded?
            if (status == PlaylistStatus.EXPANDED)
                // Expand it into the static playlist
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Check to see if we need to reload the playlist for new content
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the track info state and the refresh flags.
     *
     * @param outState The Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the pending track
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        // Save flags
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the vertical scroll position if the dialog is visible
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Get the scroll view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Save the current scroll position
                trackInfoScrollY = scrollView.getScrollY();
                // The scroll offset is saved only while the dialog is shown. Otherwise onCreate
                // reads the default 0.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh flags and the current status text
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        // Call through
        super.onStart();

        // Get the player type to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound)
        {
            // serviceBindRequested stops a second bindService while the first is still connecting.
            // Both flags reset in onStop after unbinding.
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;
                Intent locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.START", null, this, AudioService.class);
                locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);
                bindService(locIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the cache service
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Get an instance of the service receiver if it hasn't been loaded yet
        if (audioServiceReceiver == null)
        {
            // Create the action receiver
            IntentFilter actionFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register actionReceiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers are created and registered once per start and set to null in onStop. The
            // null checks prevent double registration.
            localBroadcast.registerReceiver(audioServiceReceiver, actionFilter);
        }

        // Get an instance of the set ringtone receiver if it hasn't been loaded yet
        if (setRingtoneReceiver == null)
        {
            // Create the action receiver
            IntentFilter actionFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register actionReceiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcast.registerReceiver(setRingtoneReceiver, actionFilter);
        }

        // Get an instance of the playlist manager receiver if it hasn't been loaded yet
        if (playlistManagerReceiver == null)
        {
            // Create the action receiver
            IntentFilter actionFilter = new IntentFilter("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register actionReceiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistManagerReceiver, actionFilter);
        }

        // Set the UI
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        // The playlist is saved only if it came from the manager and the manager is not already
        // saving or expanding.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio460304_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop the cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service, also when its bind is still connecting or was disconnected
        if (serviceBound || serviceBindRequested)
        {
            // Unbind the service
            unbindService(audioServiceConnection);

            // Clear the service binding flags
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unbind the cache service
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Release the action receiver if it exists
        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release the action receiver if it exists
        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Release the playlist manager receiver if it exists
        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the UI objects
        trackTitleView = null;
        // onStop drops these views. seekBar is looked up again in refreshPlaybackUi, and
        // trackTitleView in setTrackTitle.
        seekBar = null;

        // Hide the refresh menu item
        hideRefreshAction();
    }

    /**
     * Notifies the activity that the palette is complete.
     *
     * @param primary The primary color. This value can be -1 if no primary color is defined.
     * @param accent  The accent color. This value can be -1 if no accent color is defined.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // -1 means no primary color. The background stays as it is and only the accent is applied.
        if (primary != -1)
        {
            toolbarSwatch = primary;

            // Set the music control background color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatch);
        }

        // Apply the toolbar theme
        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the content view of the activity.
     */
    @Override
    protected void setContentView()
    {
        // Call through
        setContentView(R.layout.audio_main);
    }

    /**
     * Show the refresh action, or remember to show it once the menu is created.
     */
    private void showRefreshAction()
    {
        // Before the options menu exists, the request is remembered in progressRefreshPending and
        // applied by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();

            // No longer needed
            progressRefreshPending = false;
        }
        else
            // Delay until menu is created
            progressRefreshPending = true;
    }

    /**
     * Hide the refresh action.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();

        // No longer needed
        progressRefreshPending = false;
    }

    /**
     * Stops the blink timer and makes the current time visible.
     */
    private void stopBlink()
    {
        // Both the timer and the view must exist. Before the time view is first looked up, this
        // does nothing.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the current time value.
     */
    private void setCurrentTimeText(String msg)
    {
        // Is the current time view initialized?
        if (currentTimeView == null)
            // Get the UI object
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(msg);
    }

    /**
     * Set the total time value.
     */
    private void setTotalTimeText(String msg)
    {
        // Is the total time view initialized?
        if (totalTimeView == null)
            // Get the UI object
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(msg);
    }

    /**
     * Refreshes the UI from audio service state.
     */
    private void refreshPlaybackUi()
    {
        // Do we have a seekbar?
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is fetched again on every call because onStop clears it.
        if (seekBar != null)
        {
            // Is audio service bound?
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // Is something loaded?
                if (audioService.isTrackLoaded())
                {
                    // Use the duration for the seek bar maximum value
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Get the current position
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position, so the bar and time show zero.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Get the duration
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.formatTime(duration));
                    else
                        setTotalTimeText("0:00");

                    // Is it playing?
                    if (audioService.isPlaying())
                    {
                        // Start the playback timer
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                    seekBar.setProgress(0);

                // Set up a listener to update playback position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek, and only while this playlist is the one playing.
                    // Otherwise just the time label moves.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Has the user changed the position?
                        if (fromUser && (audioService != null))
                        {
                            // Seek if this playlist is playing
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            // Update the current time display
                            setCurrentTimeText(TimeFormat.formatTime(progress));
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

                // Check the play state
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Make sure the play button is visible
                updatePlayPauseButtons(false);

                // Clear the time displays
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Set the appropriate track title
                setTrackTitle(getString(R.string.no_track));

                // When this playlist is not playing, the blink stops and the time stays visible.
                stopBlink();

                // Tell the UI that the play state has been changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refresh the adapter with the current playlist.
     */
    private void refreshAdapter()
    {
        // Do we have a recycler set up?
        if (recyclerView == null)
            return;

        // Get the adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460304));
        else
        {
            // Get the UI adapter
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Is there a playlist that has a valid service?
        if ((playlist != null) && (audioService != null))
        {
            // Is auto-play requested?
            if (autoPlayTrackIndex >= 0)
            {
                // Is this the same queue we have?
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when it would not interrupt anything: the service is
                // stopped, or paused on another playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    // Start playing the specified track
                    playTrack(autoPlayTrackIndex);

                // Clear the pending auto-play
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Is a first-time auto-play pending?
                if (autoPlayFirstPending)
                {
                    // Is this the same queue we have?
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // The same rule applies to first-time auto-play from the top of the list.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        // Start the beginning of the list
                        playTrack(0);
                }
            }

            // First-time auto-play is no longer pending
            autoPlayFirstPending = false;
        }
    }

    /**
     * Saves the current scroll position and playlist state.
     */
    private void saveScrollPosition()
    {
        // Is the layout manager initialized?
        if (layoutManager != null)
        {
            // Find out which item is currently at the top
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no item is fully visible, for example in an empty list, and falls
            // back to the top.
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;

            // Get the saved position
            SharedPreferences positions = getPreferences(MODE_PRIVATE);
            if (positions != null)
            {
                SharedPreferences.Editor editor = positions.edit();

                // Did we get an editor?
                if (editor != null)
                {
                    // Set the current position
                    editor.putInt("listIndex", topIndex);

                    // Set the playlist state
                    if (playlist != null)
                    {
                        // The state and current index are stored alongside the scroll position.
                        // Only listIndex is read back by restoreScrollPosition.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save the values
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the saved scroll position.
     */
    private void restoreScrollPosition()
    {
        // Get the saved position
        SharedPreferences positions = getPreferences(MODE_PRIVATE);
        if (positions != null)
        {
            // Get the item index
            int topIndex = positions.getInt("listIndex", 0);

            // Is the layout manager valid?
            if (layoutManager != null)
                // Restore the scroll position
                layoutManager.scrollToPosition(topIndex);
        }
    }

    /**
     * Returns the shared preferences store used by this activity.
     *
     * @return The shared preferences store used by this activity.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return (getSharedPreferences("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Returns the current shuffle mode from preferences or based on the current playlist, if available.
     *
     * @return The current shuffle mode, or SEQUENTIAL if no value can be retrieved.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Try to restore the shuffle mode from preferences
        Playlist.ShuffleMode mode = loadShuffleModePref();
        // Stored preferences default to SEQUENTIAL, so the playlist and service values are used
        // only when no preferences object is returned.
        if (mode == null)
        {
            // Is the playlist loaded?
            if (playlist != null)
                // Use the playlist shuffle mode
                mode = playlist.shuffleMode;

                // Is the audio service loaded?
            else if (audioService != null)
                // Use the audio service shuffle mode
                mode = audioService.getShuffleMode();

            else
                // Use the default, sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    /**
     * Returns the current repeat mode from preferences or based on the current playlist, if available.
     *
     * @return The current repeat mode, or OFF if no value can be retrieved.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Try to restore the repeat mode from preferences
        Playlist.RepeatMode mode = loadRepeatModePref();
        // Stored preferences default to OFF, so the playlist and service values are used only when
        // no preferences object is returned.
        if (mode == null)
        {
            // Is the playlist loaded?
            if (playlist != null)
                // Use the playlist repeat mode
                mode = playlist.repeatMode;

                // Is the audio service loaded?
            else if (audioService != null)
                // Use the audio service repeat mode
                mode = audioService.getRepeatMode();

            else
                // Use the default, off
                mode = Playlist.RepeatMode.OFF;
        }

        return (mode);
    }

    /**
     * Returns the current repeat mode from preferences.
     *
     * @return The current repeat mode, OFF if not set, or null if there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        // Initialize a return value
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant. Only mode.name() values may be written under REPEAT_MODE.
        if (prefs != null)
        {
            // Query the repeat mode, defaulting to OFF, and get the enumeration
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return (mode);
    }

    /**
     * Returns the current shuffle mode from preferences.
     *
     * @return The current shuffle mode, SEQUENTIAL if not set, or null if there are no preferences.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        // Initialize a return value
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant. Only mode.name() values may be written under PLAYLIST_MODE.
        if (prefs != null)
        {
            // Query the shuffle mode, defaulting to SEQUENTIAL, and get the enumeration
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return (mode);
    }

    /**
     * Updates the shuffle indicator for the given mode.
     *
     * @param mode The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator for the given mode.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttributes.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode for the playlist and the service, and saves it.
     *
     * @param mode    The new shuffle mode.
     * @param message A message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // A service playlist that is the same object, or already in the same order, is not
            // shuffled a second time. This keeps the two lists aligned after the shuffle above.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // Save the mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sets the repeat mode for the service and the playlist, and saves it.
     *
     * @param mode    The new repeat mode.
     * @param message A message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the playlist is missing. Otherwise it is true only when
        // the service's playlist is the same list as this one.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns the event name for analytics.
     *
     * @return The event name.
     */
    private static String getEventName()
    {
        // Always "audio_event".
        return ("Audio".toLowerCase() + EVENT_NAME_SUFFIX);
    }

    /**
     * Returns the display name for the given sound type.
     *
     * @param soundType The sound type (1 ringtone, 2 notification, 4 alarm).
     * @return The display name.
     */
    private String getSoundTypeName(int soundType)
    {
        // Get the appropriate string name
        int resId;
        // Only 1, 2 and 4 are accepted. The menu value 3 must be mapped to 4 before it reaches
        // here, or this throws.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return (getString(resId));
    }

    /**
     * Returns true if external storage is mounted.
     *
     * @return True if external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Returns true if the cached file of the given cache key exists.
     *
     * @param key The cache key (the track URI).
     * @return True if the file exists.
     */
    private boolean isCachedFileAvailable(String key)
    {
        // False while the cache service is unbound or the key is null or empty.
        return (audioCacheService != null) && (key != null) && (key.length() > 0)
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    /**
     * Returns true if the URI differs from the last one that failed.
     *
     * @param uri The URI to check.
     * @return True if the URI is not null and not the last failed one.
     */
    private boolean isNewHtml(String uri)
    {
        // False for a null URI and for the URI recorded as the last failure.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Show the information we have in a dialog.
     * @param item   The item for which the information applies.
     * @param result The load result.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        // Reset the objects
        infoTask = null;
        pendingInfoItem = null;

        // Show the dialog on the UI thread
        // The task and pending item are cleared on the caller's thread. The dialogs are swapped on
        // the UI thread.
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the progress dialog
                    removeDialog(3);

                    // Do we have stream results?
                    String shoutcast = "";
                    if ((result != null) && (result != StreamMetadata.empty()))
                    {
                        // Add the stream title to the track title if there is one
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, title "Radio" and stream title "Live set" give "Radio", a
                        // blank line, then "Live set". An empty stream title leaves just the item
                        // title.
                        trackInfoTitle = (result.getNowPlaying().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getNowPlaying()) : item.title;

                        // Show the stream status
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    // Display the track info
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so those dialog sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Sets the current track title.
     *
     * @param msg The title to display.
     */
    private void setTrackTitle(String msg)
    {
        // Save the status text
        this.statusText = msg;

        // Do we have a title view?
        if (trackTitleView == null)
            // Get the UI object
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(msg);
    }

    /**
     * Asks the playlist manager to expand the static playlist and save the result.
     */
    private void expandPlaylist()
    {
        Intent locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460304_PlaylistManager.class);

        // Create the starting playlist to expand
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the static playlist built in onCreate.
        builder.playlistId = "Audio460304/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager is given an empty starting playlist that carries the modes. The track data
        // comes from the resource ids below.
        Audio460304_PlaylistManager.setLoadedPlaylist(builder.build());

        // Set the resources containing the data from which to create the initial playlist
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460304_track_files);
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460304_track_titles);
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460304_track_descriptions);
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460304_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // downloads.
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", "Audio460304_playlist.json");
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(locIntent);

        // Show the refresh action so the user knows the operation has started
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.LOAD", null, this, Audio460304_PlaylistManager.class);
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", "Audio460304_playlist.json");
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(locIntent);
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist()
    {
        Intent locIntent = new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.action.SAVE", null, this, Audio460304_PlaylistManager.class);
        locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.FILENAME", "Audio460304_playlist.json");
        // The manager saves the playlist set here, so it must be set before the service is
        // started.
        Audio460304_PlaylistManager.setLoadedPlaylist(playlist);
        startService(locIntent);
    }

    /**
     * Gives the service the new playlist, keeping the current track where possible.
     *
     * @param newPlaylist The new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service already has an equal playlist, only the playback state is
                // copied. A service holding a different list returns early and keeps its playlist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI.
                    if ((index == -1) || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service had no playlist at all, which then simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the track as a sound once the storage permission is granted, requesting it if needed.
     *
     * @param type  The type of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param index The index of the track in the playlist.
     */
    private void setSoundWithStoragePermission(int type, int index)
    {
        // Save the pending type and track index so that the action can be redone on the call back
        pendingSoundType = type;
        // These are stored before any prompt because the permission callbacks run later and only
        // these fields carry the request forward. Every branch that gives up resets both to -1.
        pendingTrackIndex = index;

        // Do we have external storage permission?
        int state = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The pending type doubles as the permission request code. onRequestPermissionsResult then
        // receives 1, 2 or 3 and reads the track index from pendingTrackIndex.
        if (state != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale prompt comes first. Only its positive button goes on to request
                // the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Request write permission
                                        ActivityCompat.requestPermissions(Audio460304.this, new
                                                        String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Release the pending type and index since we are not proceeding
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Release the pending type and index since we are not proceeding
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request the storage permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Set the specific sound
            switch (type)
            {
                // Menu groups and permission request codes use 1, 2 and 3, but setTrackAsSound and
                // getSoundTypeName take 1, 2 and 4. The alarm choice 3 therefore becomes 4 here.
                case 1:

                    // Set the ringtone
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    // Set the notification sound
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    // Set the alarm sound
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending type and index
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to confirm a question.
     *
     * @param msg            The message to display.
     * @param clickListener  Listener for both buttons.
     * @param cancelListener Listener for cancelling the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the user to grant the write settings permission, remembering the pending sound.
     *
     * @param type  The type of the sound to set.
     * @param index The track index within the current playlist.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        // Save the pending type and track index so that the action can be redone on the call back
        pendingSoundType = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Send the user to the settings page for this package
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BRAROTIX.NickiMinaj.TROLLZ.KORSing"));
                                // The result comes back to onActivityResult under request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Release the pending type and index since we are not proceeding
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Release the pending type and index since we are not proceeding
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Starts the set ringtone service for the track.
     *
     * @param index The track index for which to set the sound.
     * @param type  The type of sound to set (1 ringtone, 2 notification, 4 alarm).
     */
    private void setTrackAsSound(int index, int type)
    {
        // Checks run in order: storage mounted, playlist present, index in range, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted())
        {
            // Is there a playlist loaded?
            if (playlist != null)
            {
                // Is the index within range?
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                {
                    // Live streams cannot be set as a sound
                    if (!selectedItem.source.isLive())
                    {
                        // Ringtones need telephony
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent locIntent = new Intent(this, SetRingtoneService.class);
                            locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // type here is 1, 2 or 4, the same values used for the toast names.
                            locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(locIntent);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    // Unable to get the selected item
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                // No playlist
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            // No external storage
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A true argument shows the pause button only while the service is playing this activity's
        // playlist. Playback of another playlist leaves the play button visible.
        playing &= isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the track at the specified index.
     */
    private void playTrack(int index)
    {
        // Set the new position
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read from the adapter after the playlist index moves. A missing adapter or
        // item, or an unbound service, leaves only the index changed.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        // Do we have a valid item and service?
        if ((item != null) && (audioService != null))
        {
            // Set the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);

            // Start playing
            Intent locIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            locIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.TRACK_INDEX", index);
            startService(locIntent);

            // Clear the cached track title view
            trackTitleView = null;

            // Is the audio service bound?
            if (!serviceBound)
            {
                serviceBindRequested = true;
                // If the service is not yet bound, the same play intent is used to bind. The UI is
                // then refreshed when the connection reports in.
                bindService(locIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Shows a short toast message, reusing the toast object.
     *
     * @param msg The text of the toast message.
     */
    private void showToast(String msg)
    {
        // Do we have a message?
        if ((msg != null) && (msg.length() > 0))
        {
            // One Toast is reused so repeated toggles replace the text instead of queueing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar theme colors to the music controls.
     *
     * @param accent The active color, or -1 to derive it from the toolbar theme.
     */
    private void applyToolbarTheme(int accent)
    {
        // Get the active color
        if (accent == -1)
        {
            // -1 derives the active color from the toolbar theme. With no theme attribute, the
            // previous active color stays.
            int themeId = ThemeAttributes.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                // Derive the active color from the toolbar theme
                int baseColor = ThemeAttributes.getThemeColor(this, themeId);
                activeColor = ThemeAttributes.getActiveColor(baseColor);
            }
        }
        else
            activeColor = accent;

        // Get the inactive color
        inactiveColor = activeColor;

        // The inactive color starts equal to the active one and is derived from the theme only
        // when the attribute exists.
        int themeId = ThemeAttributes.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // Derive the inactive color from the toolbar theme
            int baseColor = ThemeAttributes.getThemeColor(this, themeId);
            inactiveColor = ThemeAttributes.getInactiveColor(baseColor, activeColor);
        }

        // Apply to the icons
        ImageView iconImage = (ImageView)findViewById(R.id.play);
        if (iconImage != null)
            iconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iconImage = (ImageView)findViewById(R.id.pause);
        if (iconImage != null)
            iconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        iconImage = (ImageView)findViewById(R.id.prev);
        if (iconImage != null)
            iconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iconImage = (ImageView)findViewById(R.id.next);
        if (iconImage != null)
            iconImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator later set them per mode.
        iconImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconImage != null)
            iconImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iconImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconImage != null)
            iconImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Returns true if the device has telephony, or false if not.
     *
     * @return True if the device has telephony, or false if not.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so the ringtone option stays
        // offered. Only PHONE_TYPE_NONE hides it.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Returns true if the app may write system settings. Always returns true before API 23.
     *
     * @return True if the app may write system settings.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so this check always passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Either result is shown with the kind of sound it was for
            String sound = getSoundTypeName(intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.RINGTONE_SET".equals(action))
                Toast.makeText(context, getString(R.string.sound_set, sound), Toast.LENGTH_LONG).show();
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.SetRingtoneService.ERROR".equals(action))
                Toast.makeText(context, getString(R.string.unable_to_set_sound, sound), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the UI to reflect playback state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action and handle it
            final String action = intent.getAction();

            // Is this playlist being played?
            if (!isPlayingThisPlaylist())
                return;

            // Only broadcasts that arrive while this activity's playlist is playing get here. All
            // others returned above.
            if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.STATE_CHANGED".equals(action))
            {
                // Determine the new state
                String stateName = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.STATE");
                intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name. A missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already counts as playing for the buttons. The seek bar and time
                    // restart at zero, and the time stops blinking.
                    case Preparing:

                        // Update the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        stopBlink();

                        // Reset the position in the seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Clear current time
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar can be null after onStop cleared it, so it is looked up again.
                    case Stopped:

                        // Get the seek bar if it hasn't been yet
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        // Clear the seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Clear current time
                        setCurrentTimeText("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // The title is blanked unless it already shows the no-track text.
                        stopBlink();

                        // Clear the track title
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:

                        refreshPlaybackUi();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    // Paused is the only state that starts the blink. Preparing, Stopped and
                    // Playing stop it through stopBlink.
                    case Paused:

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                }

                // Notify the UI that the playing state changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so they reflect the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position changed - update the UI accordingly
                if (seekBar != null)
                {
                    // Get the position from the intent
                    int pos = intent.getIntExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.SEEK_POSITION", 0);
                    // The position is in the same units as the seek bar maximum taken from
                    // getDuration. A missing extra resets it to 0.
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.formatTime(pos));
                }
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing changed - update the UI accordingly
                String text = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.NOW_PLAYING_TEXT");

                // Is there text?
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);

                // Is playback stopped?
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                // Set the track title
                setTrackTitle(text);
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.ERROR".equals(action))
            {
                // Show the error message
                String errorMessage = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.ERROR_MESSAGE");
                // TRACK_CHANGED is received but does nothing. ERROR shows its message as the
                // title; a null message leaves the title as is.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action and handle it
            final String action = intent.getAction();

            // LOADED, NOT_LOADED, EXPANDED and ERROR act. SAVED is received but changes nothing.
            if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Should the service get the new playlist?
                boolean updateService = true;
                // This is decided before the playlist field is replaced because it compares the
                // service playlist with the old one. A service holding some other playlist keeps
                // it.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;
                // The modes are read before the swap because the lookups can fall back to the
                // current playlist. The loaded playlist then inherits them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio460304_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This carries the service's current track and playback state over into the
                    // loaded playlist.
                    syncServicePlaylist(playlist);

                    // Refresh the adapter
                    refreshAdapter();

                    // Refresh the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // This runs after syncServicePlaylist, which already handed the playlist to
                    // the service unless the service held a different list.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the UI
                    refreshPlaybackUi();

                    // Set up the blink timer
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                    // Check the new playlist's cache states
                    if (cacheBound)
                        startCacheTask();
                }
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist -- expand the static one
                expandPlaylist();
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Should the service get the new playlist?
                boolean updateService = true;
                // As for a loaded playlist, this is decided against the old playlist before the
                // field is replaced.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio460304_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use the expanded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter
                    refreshAdapter();

                    // Refresh the indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Check the new playlist's cache states
                    if (cacheBound)
                        startCacheTask();
                }

                // Hide the refresh action
                hideRefreshAction();
            }
            else if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.Audio460304.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Handle an error in the playlist manager
                String statusCode = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING hides the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    // Is this an expanding error?
                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            // Hide the refresh action
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask on the current playlist.
     */
    private void startCacheTask()
    {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Checks the cache state of the playlist items against the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * This must be set before execute. doInBackground reads every field through it on a worker
         * thread.
         */
        Audio460304 activity;

        /**
         * @return True if any cache item was updated, or false otherwise.
         */
        @Override
        protected final Boolean doInBackground(Void...params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // These are read once per run, so connection changes during the loop are not seen
                // until the next run.
                boolean isOnWifi = ConnectionState.isWifi();
                boolean downloadAllowed = ConnectionState.isConnected();
                if (activity.audioService != null)
                {
                    // Get the current item in the audio service
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in, so no row matches the
                    // service's current track.
                    AudioItem serviceItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Cancellation is checked between items, so a cancel from onStop stops the
                    // loop at the next row.
                    for (int position = 0; (position < count) && !isCancelled(); position++)
                    {
                        // Get the current track
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null)
                            continue;

                        String itemKey = item.uri;
                        boolean isServiceItem = item.isSameTrack(serviceItem);
                        if (activity.audioCacheService.hasEntry(itemKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);

                            // Does the cache think it is downloaded?
                            if (cacheItem.complete)
                            {
                                // A downloaded flag without a readable file, or off Wi-Fi,
                                // is cleared. For example, a flag of true with the
                                // file deleted becomes false.
                                if (!(isOnWifi && activity.isCachedFileAvailable(itemKey)))
                                {
                                    // Mark the item as not downloaded
                                    activity.audioCacheService.setItemComplete(itemKey, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag is resolved either way. The
                                // flag is set if the file exists; otherwise the state drops to
                                // NONE.
                                if (isOnWifi && activity.isCachedFileAvailable(itemKey))
                                    activity.audioCacheService.setItemComplete(itemKey, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            // Resume queued downloads, stop items that are no longer played
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only when downloading is allowed and the
                            // item is a remote, non-live track. A PLAYING or STREAMING record for
                            // any row other than the service's current track is set to STOPPED.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isRemote() && !item.source.isLive())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isActivePlaylist || !isServiceItem))
                            {
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Is the item the current track?
                        if (isActivePlaylist && isServiceItem)
                        {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    // Without the audio service only the download flag and state are reconciled.
                    // Playback states are left untouched.
                    for (int position = 0; (position < count) && !isCancelled(); position++)
                    {
                        // Get the current track
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null)
                            continue;

                        String itemKey = item.uri;
                        if (activity.audioCacheService.hasEntry(itemKey))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            if (cacheItem.complete)
                            {
                                if (isOnWifi && activity.isCachedFileAvailable(itemKey))
                                    continue;

                                // Mark the item as not downloaded
                                activity.audioCacheService.setItemComplete(itemKey, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isOnWifi && activity.isCachedFileAvailable(itemKey))
                                    activity.audioCacheService.setItemComplete(itemKey, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }

            return (updated);
        }

        /**
         * Refreshes the list if any cache item was updated.
         *
         * @param result The result of doInBackground.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task leaves the list alone even if it changed records.
            if (this.isCancelled())
                return;

            // Update the UI if we need to
            if (result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }
}
