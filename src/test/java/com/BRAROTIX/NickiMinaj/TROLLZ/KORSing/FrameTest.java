package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist screens' frame, through the real screens launched from their launcher entries: toolbar title
 * and Up, the track list and its tap / long press callbacks, the kept scroll position, the tinted controls,
 * "go to current track" and the time display (m:ss, blinking while paused).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /** Audio460304's rows: the arrays' tracks with the remote .m3u list expanded in its place. */
    private static final List<String> TONES = Arrays.asList("Morning Tone", "Evening Tone", "Remote Hum",
            "Live Radio", "Nadia Hertz - Second Remote Hum", "The Sine Waves - Morning Tone (over HTTP)");
    private static final List<String> CHIMES = Arrays.asList("Low Chime", "Remote Chime", "Live Radio",
            "Beat Frequency - High Remote Chime", "Carrier Collective - Low Chime (over HTTP)");
    /** The context menu of every row, in the order the screens add the items. */
    private static final List<String> ROW_ITEMS = Arrays.asList("Track info", "Set as ringtone",
            "Set as notification sound", "Set as alarm sound", "Share");

    private Device device;

    @Before
    public void setUp() throws Exception {
        Device.startServers();
        device = new Device();
    }

    @Test
    public void toolbarShowsTheTitleAndNoUp() {
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(Audio460304.class, Audio460457.class)) {
            AppCompatActivity activity = launch(screen, 0).get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            String title = screen == Audio460304.class ? "Tones" : "Chimes";
            assertEquals(title, toolbar.getTitle().toString());
            assertTrue(shown(toolbar, title));
            // activity_000_classes names no screen: no Up arrow
            assertNull(toolbar.getNavigationIcon());
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    @Test
    public void tracksShowInPlaylistOrder() {
        assertEquals(TONES, rowTitles(launch(Audio460304.class, TONES.size()).get()));
        assertEquals(CHIMES, rowTitles(launch(Audio460457.class, CHIMES.size()).get()));
    }

    @Test
    public void tonesRowsReachTheScreensCallbacks() {
        tapPlaysTheTrackAndLongPressOpensTheScreensMenu(Audio460304.class, 2, "Remote Hum");
    }

    @Test
    public void chimesRowsReachTheScreensCallbacks() {
        tapPlaysTheTrackAndLongPressOpensTheScreensMenu(Audio460457.class, 1, "Remote Chime");
    }

    private void tapPlaysTheTrackAndLongPressOpensTheScreensMenu(Class<? extends Activity> screen, int remote, String title) {
        Activity activity = launch(screen, 0).get();
        AudioService service = (AudioService) device.service(AudioService.class.getName()).get();
        // The asset row offers the sounds and share, a remote row also its download and playback items
        List<String> remoteItems = new ArrayList<>(ROW_ITEMS);
        remoteItems.addAll(Arrays.asList("Download and play", "Download", "Cancel download", "Play",
                "Clear resume point", "Delete download"));
        assertEquals(ROW_ITEMS, Device.items(device.contextMenu(activity, 0)));
        assertEquals(remoteItems, Device.items(device.contextMenu(activity, remote)));

        // A tap plays the track; its menu then offers Pause and Stop too
        device.row(activity, remote).performClick();
        device.settle(300);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, text(activity, R.id.track_title));
        remoteItems.addAll(remoteItems.indexOf("Clear resume point"), Arrays.asList("Pause", "Stop"));
        AlertDialog menu = device.contextMenu(activity, remote);
        List<String> items = Device.items(menu);
        assertEquals(remoteItems, items);

        // The chosen item reaches the screen: Pause pauses the track
        shadowOf(menu).clickOnItem(items.indexOf("Pause"));
        device.settle(200);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void scrollPositionIsKeptAcrossARestart() {
        for (Class<? extends Activity> screen : Arrays.asList(Audio460304.class, Audio460457.class)) {
            int rows = screen == Audio460304.class ? TONES.size() : CHIMES.size();
            ActivityController<? extends Activity> controller = launch(screen, rows);
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            list.scrollToPosition(rows - 1);
            device.settle(40);
            int top = firstShown(controller.get());
            assertTrue(top > 0);
            // A new instance of the screen, without saved state: the listIndex preference brings the rows back
            controller.pause().stop().destroy();
            assertEquals(top, firstShown(launch(screen, rows).get()));
        }
    }

    @Test
    public void controlsAreTintedFromTheToolbarColours() {
        for (Class<? extends Activity> screen : Arrays.asList(Audio460304.class, Audio460457.class)) {
            Activity activity = launch(screen, 0).get();
            int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
            int accent = ContextCompat.getColor(activity, R.color.colorAccent);
            // Shuffle and repeat (both off) take the toolbar's white text at half the accent's alpha
            int inactive = 0x7fffffff;
            assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next})
                assertEquals(tint(accent), ((ImageView) activity.findViewById(id)).getColorFilter());
            for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
                assertEquals(accent, ((TextView) activity.findViewById(id)).getCurrentTextColor());
            for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat})
                assertEquals(tint(inactive), ((ImageView) activity.findViewById(id)).getColorFilter());
        }
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // What the code says, with no current track and with one playing
        Activity tones = launch(Audio460304.class, TONES.size()).get();
        goToCurrentTrack(tones);
        Activity chimes = launch(Audio460457.class, CHIMES.size()).get();
        device.row(chimes, 0).performClick();
        device.settle(200);
        assertEquals("Low Chime", text(chimes, R.id.track_title));
        goToCurrentTrack(chimes);
    }

    @Test
    public void tonesShowTheTimeAndBlinkItWhilePaused() {
        Activity tones = launch(Audio460304.class, 0).get();
        // No track: 0:00 both
        assertEquals("0:00", text(tones, R.id.time_current));
        assertEquals("0:00", text(tones, R.id.time_total));
        timeShowsMinutesAndSecondsAndBlinksWhilePaused(tones);
    }

    private void timeShowsMinutesAndSecondsAndBlinksWhilePaused(Activity activity) {
        // A 1.5 s track: 0:01 long; paused at 0:00, the current time blinks
        device.row(activity, 0).performClick();
        device.settle(300);
        assertEquals("0:01", text(activity, R.id.time_total));
        activity.findViewById(R.id.pause).performClick();
        TextView time = activity.findViewById(R.id.time_current);
        assertEquals("0:00", time.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), visibilities(time, 1000));

        // Playing again stops the blink with the time shown; a second on, the time reads 0:01
        activity.findViewById(R.id.play).performClick();
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(time, 1100));
        assertEquals("0:01", time.getText().toString());
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> screen, int rows) {
        ActivityController<T> controller = device.launch(screen, null);
        // Let the playlist load and expand until the list shows the rows wanted
        device.awaitRows(controller.get(), rows);
        device.settle(200);
        return controller;
    }

    /** Reads each row's title as shown, scrolling the list to it. */
    private List<String> rowTitles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            device.settle(40);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static int firstShown(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Picks "go to current track" from the toolbar's options menu and checks the toast. */
    private static void goToCurrentTrack(Activity activity) {
        ShadowToast.reset();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /** The visibilities the view takes in the next millis, looked at every 100 ms. */
    private Set<Integer> visibilities(View view, int millis) {
        Set<Integer> seen = new HashSet<>();
        for (int waited = 0; waited < millis; waited += 100) {
            device.settle(100);
            seen.add(view.getVisibility());
        }
        return seen;
    }

    /** Whether a shown TextView under view reads text. */
    private static boolean shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
