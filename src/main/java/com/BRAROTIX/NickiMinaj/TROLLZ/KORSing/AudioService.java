package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of a Playlist with a MediaPlayer. The screens bind to it to read its state, and start it
 * with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; its notification sends the same actions. State, track,
 * position, now-playing text and errors go out as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.";
    private static final String BROADCAST_PREFIX = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.broadcast.";
    private static final String EXTRA_PREFIX = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /**
     * A play request for a playlist the service does not hold (the download-and-play intent) waits for the
     * playlist manager to load it; then startIndex is the track to play, if continuePlayback is still set. The
     * screens clear both when they hand over their own playlist.
     */
    public int startIndex;
    private boolean continuePlayback;
    /** Id of the playlist a waiting play request is for, or null. */
    private String pendingPlaylistId;

    private Playlist playlist;
    /** The item the player holds; null when stopped. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private String channelId;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /**
     * Called by the playlist managers, on their worker thread, after a playlist was loaded from its file.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist managers, on their worker thread, with the playlist they expanded.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist newPlaylist)
    {
        final AudioService service = instance;
        if (service != null)
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takeWaitingPlaylist(newPlaylist);
                }
            });
    }

    /**
     * A play request that waits for this playlist takes it and plays its startIndex track.
     */
    private void takeWaitingPlaylist(Playlist newPlaylist)
    {
        if ((newPlaylist == null) || !newPlaylist.playlistId.equals(pendingPlaylistId))
            return;
        pendingPlaylistId = null;
        setPlaylist(newPlaylist);
        if (continuePlayback && newPlaylist.isValidIndex(startIndex))
            play(startIndex);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        channelId = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));

        // Downloaded tracks are played from the cache's file
        bindService(new Intent("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

        if (action.equals(ACTION_PLAY))
        {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            // A request for a playlist the service does not hold has the playlist manager load it first
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId)))
            {
                pendingPlaylistId = playlistId;
                startIndex = index;
                continuePlayback = true;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            else if (playlist != null)
            {
                if (!playlist.isValidIndex(index))
                    index = Math.max(playlist.getCurrentIndex(), 0);

                // Play on the paused track resumes it
                if ((state == PlaybackState.Paused) && currentItem.isSameTrack(playlist.getItem(index)))
                {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else
                    play(index);
            }
        }
        else if (action.equals(ACTION_PAUSE))
        {
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (action.equals(ACTION_STOP))
            stop();
        else if (action.equals(ACTION_PREVIOUS))
        {
            if (playlist != null)
            {
                playlist.previous();
                startTrack();
            }
        }
        else if (action.equals(ACTION_NEXT))
        {
            if (playlist != null)
            {
                if (playlist.next(Playlist.AdvanceReason.MANUAL))
                    startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_playback_notification);
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    private void play(int index)
    {
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Prepares the playlist's current track and starts it when ready.
     */
    private void startTrack()
    {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null)
        {
            stop();
            return;
        }
        setNowPlayingText(currentItem.title);
        localBroadcast.sendBroadcast(newBroadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            }
            else
            {
                // A remote track the cache holds completely plays from its file
                String path = null;
                if (!currentItem.source.isLive() && (cacheService != null) && cacheService.isCached(currentItem.uri))
                    path = cacheService.getItemPath(currentItem.uri);
                streaming = (path == null) || !new File(path).exists();
                player.setDataSource(streaming ? currentItem.uri : path);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            reportError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say: the same track again, the next one in play order,
     * or a stop after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        reportError();
        return true;
    }

    private void reportError()
    {
        String message = getString(R.string.audio_unable_to_play, nowPlayingText);
        stop();
        localBroadcast.sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        localBroadcast.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        updateNotification();
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = (text != null) ? text : "";
        localBroadcast.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private Intent newBroadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Keeps the service in the foreground with a notification while a track plays; a paused track keeps a
     * notification that can be dismissed, a stopped one none.
     */
    private void updateNotification()
    {
        if (state == PlaybackState.Stopped)
        {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused)
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
        else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(ACTION_STOP));
        // A tap opens the playlist's screen
        if ((playlist != null) && (playlist.className != null))
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true), 0));

        if (state == PlaybackState.Paused)
        {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, builder.build());
        }
        else
            startForeground(R.id.audio_playback_notification, builder.build());
    }

    private PendingIntent actionIntent(String action)
    {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service the playlist it plays from, or null; the playing track goes on, and the tracks after it
     * come from the new playlist.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    public void setContinuePlayback(boolean continuePlayback)
    {
        this.continuePlayback = continuePlayback;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /**
     * @return The position in the track in ms, or -1 without a loaded track.
     */
    public int getCurrentPosition()
    {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The track's length in ms, or -1 when unknown.
     */
    public int getDuration()
    {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isTrackLoaded())
        {
            player.seekTo(position);
            localBroadcast.sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return True when the current track plays from its network address rather than a file.
     */
    public boolean isStreaming()
    {
        return streaming && (state != PlaybackState.Stopped);
    }

    /**
     * @return True when a prepared track is playing or paused.
     */
    public boolean isTrackLoaded()
    {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }
}
