/*
 * Robolectric tests that drive each screen's playlist manager as a started service and check what
 * it reports. The anonymous receiver turns every local broadcast into a line such as
 * "PLAYLIST_LOADED FILENAME=seed.json PLAYLIST_ID=..." and appends it to the shared broadcasts
 * list. Each test clears that list, starts an action through run() or start(), or launches a
 * screen through launch(), then polls with awaitBroadcasts() until the expected number of lines
 * arrives. status() reads the STATUS string that the manager keeps in its own shared preferences.
 * setUp must build the Device before registering the receiver, because the receiver is registered
 * on that device's app.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The four playlist managers started by intent, and the screens' playlist jobs from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to show every row
public class PlaylistManagerTest {

    /**
     * Ends with a dot so names can be appended directly; for example PKG + "Audio460304" is the
     * activity class name.
     */
    private static final String PKG = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.";
    /**
     * Every extra key starts with this prefix. The receiver cuts it off, so a key ending in
     * "extra.FILENAME" prints as FILENAME.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * For each screen name there is an activity named PKG + screen, a manager class named screen +
     * "_PlaylistManager", and resource arrays named screen + "_track_...".
     */
    private static final String[] SCREENS = {"Audio460304", "Audio460434", "Audio460457",
            "Audioplayer_1593577155_1d74b00bd9"};

    /**
     * Replaced in every setUp, so no test sees another test's app state.
     */
    private Device device;
    /**
     * Filled by the receiver and read by awaitBroadcasts. Tests clear it before an action so that
     * equality checks see only the lines caused by that action.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The action name is cut after its last dot, so "...broadcast.ERROR" becomes "ERROR". The keys
     * are sorted through a TreeSet, which puts FILENAME before PLAYLIST_ID and PLAYLIST_ID before
     * STATUS, and this makes the expected strings fixed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "<broadcast> KEY=value ..." with the extras in key order
            StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // A broadcast with no extras prints as its bare name.
            if (intent.getExtras() != null) {
                // The code assumes each key begins with EXTRA, because it cuts exactly
                // EXTRA.length() characters from the front.
                for (String key : new TreeSet<>(intent.getExtras().keySet()))
                    line.append(' ').append(key.substring(EXTRA.length())).append('=').append(intent.getExtras().get(key));
            }
            broadcasts.add(line.toString());
        }
    };

    @Before
    public void setUp() throws Exception {
        Device.startServers();
        // Managers keep their playlist in static fields: start afresh (a new Device brings fresh local broadcasts).
        Audio460304_PlaylistManager.setLoadedPlaylist(null);
        Audio460434_PlaylistManager.setCurrentPlaylist(null);
        Audio460457_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1593577155_1d74b00bd9_PlaylistManager.setLoadedPlaylist(null);
        device = new Device();
        // Five broadcast names for each of four screens gives 20 actions, such as PKG +
        // "Audio460304.PlaylistManager.broadcast.ERROR".
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix(screen) + "broadcast." + name);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so this also
        // accepts broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only broadcasts sent through this app's LocalBroadcastManager reach the receiver, not
        // system-wide ones.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        Device.startServers();
        // Uses the same device.app manager the receiver was registered on in setUp.
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
    }

    private static String prefix(String screen) {
        // For example, this gives "...KORSing.Audio460304.PlaylistManager.", the common prefix of
        // the screen's actions and broadcasts.
        return PKG + screen + ".PlaylistManager.";
    }

    private String status(String screen) {
        String prefs = prefix(screen);
        // The preferences file name is the prefix without its trailing dot. The result is null if
        // the manager has never stored a STATUS.
        return device.app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** Starts a screen's manager with an action and extras (name, value, ...), without waiting. */
    private void start(String screen, String action, Object... extras) throws Exception {
        // startService returns at once; the manager runs and broadcasts only as the device
        // settles.
        device.app.startService(intent(screen, action, extras));
    }

    /** The intent for a screen's manager with an action and extras (name, value, ...). */
    private Intent intent(String screen, String action, Object... extras) throws Exception {
        // The action is, for example, prefix + "action.LOAD", sent explicitly to the class PKG +
        // screen + "_PlaylistManager".
        Intent intent = new Intent(prefix(screen) + "action." + action, null, device.app,
                Class.forName(PKG + screen + "_PlaylistManager"));
        // Extras come in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            String key = EXTRA + extras[i];
            // Resource ids go in as int, MAX_AGE_MILLISECS as long and SAVE_AFTER_EXPANDING as
            // boolean. Every other value is cast to String, so a value of another type throws
            // ClassCastException.
            if (value instanceof Integer)
                intent.putExtra(key, (Integer)value);
            else if (value instanceof Long)
                intent.putExtra(key, (Long)value);
            else if (value instanceof Boolean)
                intent.putExtra(key, (Boolean)value);
            else
                intent.putExtra(key, (String)value);
        }
        return intent;
    }

    /** Runs an action as start() does and returns the broadcasts it sent, once there are `count` of them. */
    private List<String> run(int count, String screen, String action, Object... extras) throws Exception {
        broadcasts.clear();
        start(screen, action, extras);
        awaitBroadcasts(count);
        // Returns a copy, because the receiver keeps appending to the live list.
        return new ArrayList<>(broadcasts);
    }

    private void awaitBroadcasts(int count) {
        // Waits in 20 ms steps for at most 10000 ms, which is 500 settles. It does not throw on
        // timeout; a short list shows up in the caller's assertion instead.
        for (int waited = 0; broadcasts.size() < count && waited < 10000; waited += 20)
            device.settle(20);
        // The extra 40 ms lets any surplus broadcast arrive, so an unexpected extra line also
        // breaks an equality check. With count 0, this is the only wait.
        device.settle(40);
    }

    private Object[] expandExtras(String screen, String filename) {
        Context c = device.app;
        // getIdentifier returns 0 for a missing array. SAVE_AFTER_EXPANDING is why each expansion
        // below is followed by a PLAYLIST_SAVED line.
        return new Object[] {
                "FILES_RES_ID", c.getResources().getIdentifier(screen + "_track_files", "array", c.getPackageName()),
                "TITLES_RES_ID", c.getResources().getIdentifier(screen + "_track_titles", "array", c.getPackageName()),
                "DESCRIPTIONS_RES_ID", c.getResources().getIdentifier(screen + "_track_descriptions", "array", c.getPackageName()),
                "TRACK_TYPES_RES_ID", c.getResources().getIdentifier(screen + "_track_types", "array", c.getPackageName()),
                "FILENAME", filename, "SAVE_AFTER_EXPANDING", true};
    }

    /** Writes an empty playlist of the given id to a file, as a screen's earlier save would have. */
    private void writePlaylist(String id, String filename) throws Exception {
        // The playlist has the title "Saved" and no items. The tests set only its id and file
        // name.
        new Playlist.PlaylistFile(new Playlist.Builder(id, "Saved").build()).write(device.app, filename);
    }

    private Playlist readPlaylist(String filename) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The header must be read first, on the same PlaylistFile, before readPlaylist. The header
        // is the first line of the file, which holds the write timestamp.
        file.readHeader(device.app, filename);
        return file.readPlaylist(device.app);
    }

    /** Launches a screen from its launcher entry and waits for its manager's first `count` broadcasts. */
    private ActivityController<? extends Activity> launch(String screen, int count) throws Exception {
        broadcasts.clear();
        // On start, each screen's manager sends broadcasts on its own. The first tests below
        // expect a load attempt, then an expansion and a save.
        ActivityController<? extends Activity> screenController = device.launch(
                Class.forName(PKG + screen).asSubclass(Activity.class), null);
        awaitBroadcasts(count);
        return screenController;
    }

    /** The titles of the rows the screen shows. */
    private static List<String> rows(Activity screen) {
        // Only rows attached as children are counted; the tall h1000dp configuration lets every
        // row be laid out.
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView)list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static MenuItem refreshItem(Activity screen) {
        // The refresh item's action view is the spinner checked in the refresh test.
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        for (String screen : SCREENS) {
            // For example, "Audio460304/playlist_1". The same id must come back from LOAD, EXPAND
            // and the saved file.
            String id = screen + "/playlist_1";
            writePlaylist(id, "seed.json");
            // A MAX_AGE_MILLISECS of 0 accepts a file of any age.
            assertEquals(List.of("PLAYLIST_LOADED FILENAME=seed.json PLAYLIST_ID=" + id),
                    run(1, screen, "LOAD", "FILENAME", "seed.json", "MAX_AGE_MILLISECS", 0L));
            assertEquals(screen, "FRESH", status(screen));

            // Expanding rebuilds the loaded playlist from the screen's arrays: the remote .m3u becomes its entries.
            // A play request for this playlist that waits on the expansion plays an added track.
            String saved = screen + "_playlist.json";
            // arrays is the length of the screen's track_files array. After expansion the playlist
            // has arrays + 1 entries, and the entry at index arrays - 1 is remote2.mp3.
            int arrays = device.app.getResources().getStringArray(device.app.getResources()
                    .getIdentifier(screen + "_track_files", "array", device.app.getPackageName())).length;
            broadcasts.clear();
            // The PLAY request names the playlist and an index that exists only after expansion.
            // Its PendingIntent starts the EXPAND action, saving to saved, with request code 0 and
            // no flags.
            device.app.startService(new Intent(PKG + "audio.action.PLAY", null, device.app, AudioService.class)
                    .putExtra(PKG + "extra.PLAYLIST_ID", id).putExtra(PKG + "extra.TRACK_INDEX", arrays - 1)
                    .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 0,
                            intent(screen, "EXPAND", expandExtras(screen, saved)), 0)));
            // Two lines are expected, expansion and then save; the PLAY request itself adds none
            // to this filter.
            awaitBroadcasts(2);
            assertEquals(List.of("PLAYLIST_EXPANDED PLAYLIST_ID=" + id, "PLAYLIST_SAVED FILENAME=" + saved), broadcasts);
            assertEquals("SAVED", status(screen));
            Playlist expanded = readPlaylist(saved);
            // The now-playing text must equal the title of the entry at the requested index. This
            // shows that playback used the expanded playlist.
            assertEquals(expanded.getItem(arrays - 1).title,
                    ((AudioService)device.service(AudioService.class.getName()).get()).getNowPlayingText());
            assertEquals(screen, arrays + 1, expanded.size());
            assertEquals(id, expanded.playlistId);
            assertTrue(expanded.getItem(arrays - 1).title.contains(" - "));
            assertEquals("http://localhost:8089/" + screen + "/remote2.mp3", expanded.getItem(arrays - 1).uri);

            // SAVE writes the playlist held in memory to another file. That copy must list the
            // expanded entries in the same order.
            assertEquals(List.of("PLAYLIST_SAVED FILENAME=copy.json"), run(1, screen, "SAVE", "FILENAME", "copy.json"));
            assertTrue(readPlaylist("copy.json").hasSameOrder(expanded));

            // A cancel stops this instance: later requests report CANCELLED_*.
            run(0, screen, "CANCEL");
            // After cancelling, a LOAD comes back as ERROR rather than PLAYLIST_NOT_LOADED, and
            // the stored status stays CANCELLED_LOADING.
            assertEquals(List.of("ERROR FILENAME=seed.json STATUS=CANCELLED_LOADING"),
                    run(1, screen, "LOAD", "FILENAME", "seed.json"));
            assertEquals("CANCELLED_LOADING", status(screen));
        }
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        writePlaylist("Audio460304/playlist_1", "old.json");
        // Written two days ago: the header line holds the time of writing
        Path old = new File(device.app.getFilesDir(), "old.json").toPath();
        List<String> lines = Files.readAllLines(old);
        lines.set(0, "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}");
        Files.write(old, lines);
        // Without a max age a file is stale after one day; a max age of 0 takes a file of any age.
        assertEquals(List.of("PLAYLIST_NOT_LOADED FILENAME=old.json STATUS=STALE"),
                run(1, "Audio460304", "LOAD", "FILENAME", "old.json"));
        assertEquals("STALE", status("Audio460304"));
        assertEquals(List.of("PLAYLIST_LOADED FILENAME=old.json PLAYLIST_ID=Audio460304/playlist_1"),
                run(1, "Audio460304", "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L));

        // A missing file is PLAYLIST_NOT_LOADED with NOT_FOUND, not ERROR.
        assertEquals(List.of("PLAYLIST_NOT_LOADED FILENAME=none.json STATUS=NOT_FOUND"),
                run(1, "Audio460434", "LOAD", "FILENAME", "none.json"));
        // Plain text with no header makes the read end in ERROR_LOADING.
        try (FileOutputStream out = device.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes("UTF-8"));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED FILENAME=bad.json STATUS=ERROR_LOADING"),
                run(1, "Audio460457", "LOAD", "FILENAME", "bad.json"));
        // An empty file name is reported as ERROR, not PLAYLIST_NOT_LOADED; FILENAME prints with
        // an empty value.
        assertEquals(List.of("ERROR FILENAME= STATUS=ERROR_LOADING"),
                run(1, "Audioplayer_1593577155_1d74b00bd9", "LOAD", "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("Audioplayer_1593577155_1d74b00bd9"));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() throws Exception {
        // setUp cleared Audio460457's playlist, so EXPAND has nothing to expand and its ERROR
        // carries no PLAYLIST_ID.
        assertEquals(List.of("ERROR STATUS=ERROR_EXPANDING"),
                run(1, "Audio460457", "EXPAND", expandExtras("Audio460457", "x.json")));
        assertEquals(List.of("ERROR FILENAME=x.json STATUS=ERROR_SAVING"),
                run(1, "Audio460457", "SAVE", "FILENAME", "x.json"));
        assertEquals("ERROR_SAVING", status("Audio460457"));
    }

    @Test
    public void cancelBreaksOffAnExpansionWhileItFetches() throws Exception {
        writePlaylist("Audio460434/playlist_2", "seed.json");
        run(1, "Audio460434", "LOAD", "FILENAME", "seed.json");
        // A server that takes the .m3u request and never answers it
        Device.stopFileServer();
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            // If the manager never connects, accept throws SocketTimeoutException after 10 s
            // instead of hanging the test.
            server.setSoTimeout(10000);
            server.bind(new InetSocketAddress("localhost", Device.FILE_PORT));
            start("Audio460434", "EXPAND", expandExtras("Audio460434", "Audio460434_playlist.json"));
            // Lets the manager begin the expansion and open its connection.
            device.settle(0);
            try (Socket fetch = server.accept()) {
                // Once the request is in, the manager waits for the answer
                BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
                // An HTTP request header ends at the first empty line. If the connection closes
                // first, readLine returns null and this throws.
                while (!request.readLine().isEmpty())
                    continue;
                assertEquals("EXPANDING", status("Audio460434"));
                broadcasts.clear();
                // The cancel is sent while the fetch is still unanswered. The socket closes only
                // when the try block exits, after the ERROR has been awaited.
                start("Audio460434", "CANCEL");
                awaitBroadcasts(1);
            }
        }
        assertEquals(List.of("ERROR PLAYLIST_ID=Audio460434/playlist_2 STATUS=CANCELLED_EXPANDING"), broadcasts);
        // A cancelled expansion saves nothing, even though the extras asked for a save.
        assertFalse(new File(device.app.getFilesDir(), "Audio460434_playlist.json").exists());
    }

    @Test
    public void screenExpandsSavesAndReloadsItsPlaylist() throws Exception {
        // The three lines are: no saved file, then expansion, then save.
        ActivityController<? extends Activity> first = launch("Audio460304", 3);
        assertEquals(List.of("PLAYLIST_NOT_LOADED FILENAME=Audio460304_playlist.json STATUS=NOT_FOUND",
                "PLAYLIST_EXPANDED PLAYLIST_ID=Audio460304/playlist_1",
                "PLAYLIST_SAVED FILENAME=Audio460304_playlist.json"), broadcasts);
        List<String> shown = rows(first.get());
        // Six rows from the screen's arrays and its remote list, in playlist order.
        assertEquals(List.of("Morning Tone", "Evening Tone", "Remote Hum", "Live Radio", "Nadia Hertz - Second Remote Hum",
                "The Sine Waves - Morning Tone (over HTTP)"), shown);
        assertTrue(new File(device.app.getFilesDir(), "Audio460304_playlist.json").exists());
        first.pause().stop().destroy();
        // The list still holds three lines, so this only settles for 40 ms after destroy.
        awaitBroadcasts(1);

        // The next open loads the saved file, with no fetch of the remote list
        Device.stopFileServer();
        ActivityController<? extends Activity> second = launch("Audio460304", 2);
        assertEquals(List.of("PLAYLIST_LOADED FILENAME=Audio460304_playlist.json PLAYLIST_ID=Audio460304/playlist_1",
                "PLAYLIST_SAVED FILENAME=Audio460304_playlist.json"), broadcasts);
        assertEquals(shown, rows(second.get()));
        second.pause().stop().destroy();
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() throws Exception {
        // Three lines, as in the launch above: not found, expanded and saved.
        ActivityController<? extends Activity> screen = launch("Audio460457", 3);
        MenuItem refresh = refreshItem(screen.get());
        assertFalse(refresh.isActionViewExpanded());
        broadcasts.clear();
        // The spinner shows while the repeated expansion runs, and it collapses once the save
        // broadcast has come in.
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView().isShown());
        awaitBroadcasts(2);
        assertEquals(List.of("PLAYLIST_EXPANDED PLAYLIST_ID=Audio460457/playlist_3",
                "PLAYLIST_SAVED FILENAME=Audio460457_playlist.json"), broadcasts);
        assertFalse(refresh.isActionViewExpanded() || refresh.getActionView().isShown());
        // A title from the remote list shows that the refresh really fetched it again.
        assertTrue(rows(screen.get()).contains("Beat Frequency - High Remote Chime"));
        screen.pause().stop().destroy();
    }

    @Test
    public void failedExpansionLeavesNoPlaylist() throws Exception {
        // With no file server, the remote fetch at launch ends in ERROR_EXPANDING, so no save
        // follows.
        Device.stopFileServer();
        ActivityController<? extends Activity> screen = launch("Audio460434", 2);
        assertEquals(List.of("PLAYLIST_NOT_LOADED FILENAME=Audio460434_playlist.json STATUS=NOT_FOUND",
                "ERROR PLAYLIST_ID=Audio460434/playlist_2 STATUS=ERROR_EXPANDING"), broadcasts);
        assertEquals(List.of(), rows(screen.get()));
        assertFalse(refreshItem(screen.get()).isActionViewExpanded());
        // With no playlist loaded, pressing next only shows the error_no_playlist toast.
        screen.get().findViewById(R.id.next).performClick();
        assertEquals(screen.get().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }
}
