/*
 * Drives the playlist screens through Device the way a user does (rows, controls, the options
 * menu, notification actions) and checks the outcome in three places: the AudioService's state,
 * the newest ShadowMediaPlayer, and what the screen shows. setUp fills two lists that the tests
 * read. The create listener records every player, and a local receiver records every error
 * broadcast. launch sets controller and screen, and every helper below acts on the screen launched
 * last. Most helpers end with Device.settle, so the service handles what was sent and the player
 * has prepared before the next assertion.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Playback from the playlist screens' start: rows, player controls, seek bar, shuffle and repeat, share,
 * auto-play, coming back to a running service, the notification, and the service's rules (end of list,
 * shuffle order, player errors).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Package prefix shared by the broadcast action, the error extra's key and the preferences
     * file's name.
     */
    private static final String P = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.";
    /** How much of an asset tells it from the others. */
    private static final int ASSET_HEAD = 1024;
    /**
     * Audio460457's remote row as the file server on Device.FILE_PORT serves it;
     * shareSendsWhatIsPlaying and playerErrorIsBroadcastAndShown both build on this exact string.
     */
    private static final String REMOTE_457 = "http://localhost:8089/Audio460457/remote1.mp3";

    private Device device;
    /** Every MediaPlayer the app made, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Each ERROR broadcast the app sends, in order, filled by the receiver registered in setUp.
     */
    private final List<Intent> errors = new ArrayList<>();
    /**
     * Both set by launch; leave works on this controller, and every other helper works on this
     * screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws IOException {
        Device.startServers();
        // The Device must exist before the receiver is registered: its constructor drops the
        // LocalBroadcastManager instance, so a receiver registered earlier would sit on the
        // discarded instance and hear nothing.
        device = new Device();
        // Counting these shadows tells reuse from re-creation: a resumed track keeps the count,
        // while a replayed one adds a player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // An asset plays from a file descriptor (into the app's package): name it by the bytes found there
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // Reads at most ASSET_HEAD bytes from the asset's offset. ISO_8859_1 maps each byte to
            // one char, so asset() builds an equal DataSource from the same file; a file shorter
            // than 1024 bytes yields only the bytes read.
            ByteBuffer bytes = ByteBuffer.allocate(ASSET_HEAD);
            try {
                new FileInputStream(fd).getChannel().read(bytes, offset);
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new String(bytes.array(), 0, bytes.position(), StandardCharsets.ISO_8859_1);
        });
        // An intent that carries a category only matches a filter that lists it, hence the added
        // CATEGORY_DEFAULT.
        IntentFilter error = new IntentFilter(P + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, error);
    }

    @After
    public void tearDown() {
        // Undoes the file descriptor transform from setUp, since Robolectric's classes and their
        // static state last from one test to the next.
        DataSource.reset();
    }

    // ---- jobs ----

    @Test
    public void tappingARowPlaysThatTrack() {
        launch(Audio460304.class, null);
        // Audio460304 never auto-plays, so loading its rows makes no player.
        assertTrue(players.isEmpty());

        tap(0);
        assertPlaying("Morning Tone");
        // Equal only because the transform in setUp and asset() both reduce the asset to its
        // leading bytes.
        assertEquals(asset("Audio460304/track1.mp3"), player().getDataSource());

        tap(2);
        assertPlaying("Remote Hum");
        assertEquals(DataSource.toDataSource("http://localhost:8089/Audio460304/remote1.mp3"), player().getDataSource());

        tap(3);
        assertPlaying("Live Radio");
        assertEquals(DataSource.toDataSource(Device.LIVE_ADDRESS), player().getDataSource());
    }

    @Test
    public void playPauseStopPreviousNext() {
        launch(Audio460304.class, null);
        click(R.id.play);
        assertPlaying("Morning Tone");
        click(R.id.next);
        assertPlaying("Evening Tone");

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // The count stays the same across play: resuming starts the paused player again rather
        // than making a new one.
        int made = players.size();
        click(R.id.play);
        assertPlaying("Evening Tone");
        assertEquals("play resumes the paused player", made, players.size());

        click(R.id.next);
        assertPlaying("Remote Hum");
        click(R.id.prev);
        assertPlaying("Evening Tone");

        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // Stop leaves the player released, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals("", title());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeks_timeBlinksWhilePaused() {
        launch(Audio460457.class, null);
        // Audio460457 starts its first track by itself, so the test waits for that instead of
        // tapping.
        waitFor(() -> service().isPlaying());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Device's media info gives each non-live source 1500 ms; shown as m:ss, that reads 0:01.
        assertEquals(Device.TRACK_MILLIS, bar.getMax());
        assertEquals("0:01", text(R.id.time_total));
        int start = bar.getProgress();
        // The shadow's position follows the looper clock that settle advances, so 1100 ms moves
        // the bar at least 1000 ms while staying under the 1500 ms end.
        device.settle(1100);
        assertTrue(bar.getProgress() >= start + 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        // Seeking while paused: at 0.2 of the width the bar lands near 300 of 1500 ms, and the
        // player must report that same position, not the old one.
        int at = player().getCurrentPositionRaw();
        drag(bar, 0.2f);
        assertEquals(bar.getProgress(), player().getCurrentPositionRaw());
        assertNotEquals(at, player().getCurrentPositionRaw());
        assertEquals(TimeFormat.formatTime(bar.getProgress()), text(R.id.time_current));

        View time = screen.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Four looks 250 ms apart cover a second; finding both VISIBLE and INVISIBLE shows the
        // blink.
        for (int i = 0; i < 4; i++) {
            device.settle(250);
            seen.add(time.getVisibility());
        }
        assertEquals("the time blinks while paused", 2, seen.size());

        click(R.id.play);
        // Once playing, every look must find the time visible.
        for (int i = 0; i < 3; i++) {
            device.settle(250);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndOptionsMenu() {
        launch(Audio460457.class, null);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // The clicks start from OFF, so three of them go ONE_TRACK, ALL_TRACKS, OFF and line up
        // with both arrays by index.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
            assertEquals(Playlist.RepeatMode.valueOf(modes[i]), service().getRepeatMode());
        }

        // The menu items must set the same preferences and service modes while showing no toast,
        // so the toast count must not change.
        int toastCount = ShadowToast.shownToastCount();
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("the menu shows no toast", toastCount, ShadowToast.shownToastCount());
        Menu menu = menu();
        // Called by hand so the check marks are refreshed from the current modes before they are
        // read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        launch(Audio460457.class, null);
        tap(1);
        assertPlaying("Remote Chime");

        select(R.id.share);
        // The share item starts an ACTION_SEND screen, which the shadow records rather than
        // opening.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Remote Chime " + REMOTE_457, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlaysTheFirstTrackWhereTheCodeAsksForIt() {
        launch(Audio460457.class, null);
        waitFor(() -> service().isPlaying());
        assertPlaying("Low Chime");
        assertEquals(asset("Audio460457/track1.mp3"), player().getDataSource());
        select(R.id.stop);
        // Stopping and then leaving means the next launch meets a stopped service that is free to
        // auto-play.
        leave();

        // Audio460304 never starts a track by itself
        players.clear();
        launch(Audio460304.class, null);
        device.settle(500);
        assertTrue(players.isEmpty());
        assertEquals("No track", title());
    }

    @Test
    public void autoPlaysTheTrackNamedByTheLaunchingIntent() {
        // AutoPlayTrack is a row index: 1 is Audio460434's "Remote Note".
        launch(Audio460434.class, new Intent().putExtra("AutoPlayTrack", 1));
        waitFor(() -> service().isPlaying());
        assertPlaying("Remote Note");
        assertEquals(DataSource.toDataSource("http://localhost:8089/Audio460434/remote1.mp3"), player().getDataSource());
        leave();

        // Auto-play does not cut into what another screen plays
        launch(Audio460304.class, new Intent().putExtra("AutoPlayTrack", 2));
        device.settle(300);
        assertEquals("Remote Note", service().getNowPlayingText());
        assertEquals("No track", title());
        select(R.id.stop);
        leave();

        // With the service stopped, the same extras do start row 2, "Remote Hum".
        launch(Audio460304.class, new Intent().putExtra("AutoPlayTrack", 2));
        waitFor(() -> service().isPlaying());
        assertPlaying("Remote Hum");
    }

    @Test
    public void comingBackFindsTheRunningServiceAndShowsItsState() {
        launch(Audio460457.class, null);
        tap(1);
        click(R.id.pause);
        // Kept so it can be compared with the seek bar of the new screen instance, which learns
        // its state only from the service.
        int position = player().getCurrentPositionRaw();
        leave();

        launch(Audio460457.class, null);
        device.settle(200);
        assertEquals("Remote Chime", title());
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(position, bar.getProgress());

        click(R.id.play);
        assertPlaying("Remote Chime");
    }

    @Test
    public void notificationWhilePlayingAndItsActions() {
        launch(Audio460304.class, null);
        tap(2);
        // The actions are in the order previous, play/pause, next, stop, as the sends below show:
        // index 2 moves from row 2 to row 3, and index 0 moves back.
        Notification shown = notification();
        assertEquals(screen.getString(R.string.audio_manager_notification_channel), shown.getChannelId());
        assertEquals("Remote Hum", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", shown.actions[1].title.toString());
        // A tap opens the screen of the playlist
        assertEquals(Audio460304.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second action's title follows the state: it reads "Pause" while playing and "Play"
        // after pausing.
        send(shown.actions[1]);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("Play", notification().actions[1].title.toString());

        send(notification().actions[1]);
        assertPlaying("Remote Hum");
        send(notification().actions[2]);
        assertPlaying("Live Radio");
        send(notification().actions[0]);
        assertPlaying("Remote Hum");

        send(notification().actions[3]);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // Stopping also removes the notification.
        assertNull(notification());
    }

    // ---- rules ----

    @Test
    public void endOfListStopsWithoutRepeatAndGoesOnWithRepeat() {
        launch(Audio460457.class, null);
        // Without repeat, playing the last row to its end stops everything, clears the title and
        // removes the notification.
        int last = rows() - 1;
        tap(last);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("", title());
        assertTrue(shown(R.id.play));
        assertNull(notification());

        // With ALL_TRACKS, the end of the last row wraps to row 0, "Low Chime".
        select(R.id.repeat_mode_all);
        tap(last);
        playToTheEnd();
        assertPlaying("Low Chime");

        // With ONE_TRACK, the end replays the same track, and the replay needs exactly one new
        // player.
        select(R.id.repeat_mode_single);
        int made = players.size();
        playToTheEnd();
        assertPlaying("Low Chime");
        assertEquals("the same track again", made + 1, players.size());
    }

    @Test
    public void shuffleTurnedOnPlaysEveryOtherTrackOnceThenNoMore() {
        // Shuffle is turned on after row 0 starts, so rows() - 1 nexts must reach each other row
        // once; the set then holds every title.
        launch(Audio460304.class, null);
        tap(0);
        click(R.id.indicator_shuffle);
        Set<String> played = new HashSet<>();
        played.add(title());
        for (int i = 1; i < rows(); i++) {
            click(R.id.next);
            played.add(title());
        }
        assertEquals(rows(), played.size());

        // After the last unplayed track, next keeps the current track playing instead of stopping
        // or repeating.
        String last = title();
        click(R.id.next);
        assertEquals("no track after the last one", last, title());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
    }

    @Test
    public void playerErrorIsBroadcastAndShown() {
        // The shadow throws this exception when given that source, so tap(1) fails while the
        // player is being set up.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_457), new IOException("unreadable"));
        launch(Audio460457.class, null);
        tap(1);
        assertEquals(1, errors.size());
        assertEquals("Unable to play Remote Chime", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Unable to play Remote Chime", title());
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        assertNull(notification());

        // An error the player reports while it plays
        tap(0);
        assertPlaying("Low Chime");
        // A second failure, this time reported by the running player, must go through the same
        // path: a broadcast, the message as the title, and a stopped service.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        device.settle(100);
        assertEquals(2, errors.size());
        assertEquals("Unable to play Low Chime", title());
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    // ---- helpers ----

    /** Launches a screen from its launcher entry, with the given extras, and waits for its rows. */
    private void launch(Class<? extends Activity> type, Intent extras) {
        controller = device.launch(type, extras);
        screen = controller.get();
        // Fails the test if no row appears within the 5 s awaitRows allows.
        assertTrue(device.awaitRows(screen, 1) > 0);
    }

    /** Leaves the screen for good, as the back key does. */
    private void leave() {
        // The settle afterwards lets the services handle whatever the screen sent as it closed.
        controller.pause().stop().destroy();
        device.settle(100);
    }

    /**
     * Polls in 20 ms settles for at most 5000 ms; the final assert turns a timeout into a failure.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int waited = 0; waited < 5000 && !condition.getAsBoolean(); waited += 20)
            device.settle(20);
        assertTrue(condition.getAsBoolean());
    }

    private int rows() {
        return Device.rows(screen);
    }

    private void tap(int row) {
        device.row(screen, row).performClick();
        // 100 ms lets runStartedServices deliver the start and lets the player prepare and start.
        device.settle(100);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.settle(100);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an item of the screen's options menu. */
    private void select(int id) {
        // Calls the screen's handler straight with the toolbar menu's item, without opening the
        // menu.
        screen.onOptionsItemSelected(menu().findItem(id));
        device.settle(100);
    }

    /** Drags the seek bar's thumb to a fraction of its width. */
    private void drag(SeekBar bar, float fraction) {
        // x is the left padding plus the fraction of the track between the paddings. For example,
        // left padding 10, width 210 and right padding 0 give 10 + 0.2 × 200 = 50 at fraction 0.2.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        device.settle(20);
    }

    /** Drags the seek bar near the end of the track and lets it end. */
    private void playToTheEnd() {
        // 0.95 of 1500 ms leaves about 75 ms; the 300 ms settle lets the track end and the service
        // act on the end.
        drag(screen.findViewById(R.id.seekbar), 0.95f);
        device.settle(300);
    }

    private void send(Notification.Action action) {
        try {
            // A service intent sent this way is only delivered by runStartedServices, which the
            // settle below calls.
            action.actionIntent.send();
        }
        catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        device.settle(100);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_playback_notification);
    }

    private AudioService service() {
        return (AudioService) device.service(AudioService.class.getName()).get();
    }

    private ShadowMediaPlayer player() {
        // The newest player; this throws IndexOutOfBoundsException while the app has made none.
        return players.get(players.size() - 1);
    }

    /** What the player is given for an asset: the file's bytes. */
    private static DataSource asset(String path) {
        try {
            byte[] file = Files.readAllBytes(Paths.get("src/main/assets", path));
            // Mirrors the transform in setUp: the same ASSET_HEAD limit and charset, so the two
            // strings compare equal.
            return DataSource.toDataSource(new String(file, 0, Math.min(file.length, ASSET_HEAD), StandardCharsets.ISO_8859_1));
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks that service, player, service text, screen title and buttons all agree that this
     * track is playing.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(title, service().getNowPlayingText());
        assertEquals(title, title());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private String title() {
        return text(R.id.track_title);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String pref(String key) {
        // The same preferences file the screens write their modes to; an absent key gives null.
        return device.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }
}
