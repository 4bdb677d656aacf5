package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's "Track info" on the three playlist screens: the progress dialog (3), then the info dialog
 * (2) with the tags of an asset or remote file or the live server's status page, each empty section hidden;
 * the give-up toast, the bad status page that is not fetched again, and the dialog across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String NL = System.getProperty("line.separator");

    private Device device;
    private ActivityController<? extends Activity> controller;
    /** Answers on the live stream's address in place of the live stand-in, when a test needs it. */
    private HttpServer otherServer;
    private final AtomicInteger statusPageRequests = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        Device.startServers();
        device = new Device();
    }

    @After
    public void tearDown() throws IOException {
        if (otherServer != null)
            otherServer.stop(0);
        Device.startServers();
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() {
        Activity screen = launch(Audio460457.class);
        pickTrackInfo(screen, 0);
        assertEquals("Low Chime | artist: Carrier Collective | album: Low End | year: 2012"
                + " | description: A low chime from the app", shownInfo());
    }

    @Test
    public void audio460304ShowsNoTagsOfAnAssetTrack() {
        Activity screen = launch(Audio460304.class);
        pickTrackInfo(screen, 0);
        // Its listener drops the tags it was handed ("this screen shows no tags").
        assertEquals("Morning Tone | description: A calm 440 Hz tone from the app", shownInfo());
    }

    @Test
    public void remoteTrackShowsTheTagsOfTheFileAtItsAddress() {
        Activity screen = launch(Audio460434.class);
        pickTrackInfo(screen, 1);
        assertEquals("Remote Note | artist: Ada Waveform | album: Distant Notes | year: 2020"
                + " | description: A note fetched over HTTP", shownInfo());
    }

    @Test
    public void liveTrackShowsTheStatusPageOfItsServer() throws IOException {
        Activity screen = launch(Audio460434.class);
        HttpURLConnection[] listeners = listen(2);
        try {
            pickTrackInfo(screen, 2);
            assertEquals(liveInfo(2, 1, 2), shownInfo());
        }
        finally {
            hangUp(listeners);
        }
    }

    @Test
    public void audio460304KeepsTheLiveTrackInfoAcrossARotation() throws IOException {
        Activity screen = launch(Audio460304.class);
        HttpURLConnection[] listeners = listen(2);
        String shown;
        try {
            pickTrackInfo(screen, 3);
            shown = shownInfo();
            assertEquals(liveInfo(2, 1, 2), shown);
        }
        finally {
            hangUp(listeners);
        }
        // With the live server gone, the rotated screen can only show what its saved state holds.
        Device.stopLiveServer();
        Activity rotated = controller.recreate().get();
        device.settle(200);
        // Android restores a shown managed dialog itself (create, prepare, show); Robolectric's ShadowActivity
        // keeps its dialogs out of the saved state, so that step of the platform is taken here.
        rotated.showDialog(2);
        assertEquals(shown, shownInfo());
    }

    @Test
    public void liveServerThatDoesNotAnswerEndsInTheFailureToastAndIsAskedAgainLater() throws IOException {
        Audio460457 screen = (Audio460457) launch(Audio460457.class);
        Device.stopLiveServer();
        Dialog progress = pickTrackInfo(screen, 2);
        awaitFailedFetch(screen);
        giveUpTimeout();
        assertGaveUp(screen, progress);

        // No answer may pass: the address is not marked bad and is fetched again.
        Device.startServers();
        pickTrackInfo(screen, 2);
        assertEquals(liveInfo(0, 0, 0), shownInfo());
    }

    @Test
    public void badStatusPageEndsInTheFailureToastAndIsNotFetchedAgain() throws IOException {
        Audio460434 screen = (Audio460434) launch(Audio460434.class);
        answerLiveAddressWithNotFound();
        Dialog progress = pickTrackInfo(screen, 2);
        awaitFailedFetch(screen);
        assertEquals(1, statusPageRequests.get());
        giveUpTimeout();
        assertGaveUp(screen, progress);

        pickTrackInfo(screen, 2);
        assertEquals("Live Radio | description: A live stream", shownInfo());
        assertEquals(1, statusPageRequests.get());
    }

    @Test
    public void audio460304ShowsTheTitleAtOnceForABadStatusPageAndDoesNotFetchItAgain() throws IOException {
        Activity screen = launch(Audio460304.class);
        answerLiveAddressWithNotFound();
        pickTrackInfo(screen, 3);
        assertEquals("Live Radio | description: A live stream", shownInfo());
        assertNull(ShadowToast.getTextOfLatestToast());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        pickTrackInfo(screen, 3);
        assertEquals("Live Radio | description: A live stream", shownInfo());
        assertEquals(1, statusPageRequests.get());
    }

    /** Launches the screen from its launcher entry and lets it settle until its playlist is expanded. */
    private Activity launch(Class<? extends Activity> screen) {
        controller = device.launch(screen, null);
        int rows = screen == Audio460304.class ? 6 : 5;
        assertEquals(rows, device.awaitRows(controller.get(), rows));
        return controller.get();
    }

    /** Long-presses the track's row and picks "Track info" in its context menu; returns the progress dialog. */
    private Dialog pickTrackInfo(Activity screen, int position) {
        device.choose(screen, position, screen.getString(R.string.audio_context_menu_track_info));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        return progress;
    }

    /** Lets the fetch run until the info dialog shows, and tells its title and its shown sections. */
    private String shownInfo() {
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++)
            device.settle(20);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(true, info.isShowing());
        assertNull(shadowOf(controller.get()).getDialogById(3));
        StringBuilder shown = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        section(info, shown, "artist", R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        section(info, shown, "album", R.id.album_heading, R.id.album_line, R.id.album_text);
        section(info, shown, "year", R.id.year_heading, R.id.year_line, R.id.year_text);
        section(info, shown, "stream", R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        section(info, shown, "description", R.id.description_heading, R.id.description_line, R.id.description_text);
        return shown.toString();
    }

    /** Adds a section's text when its heading, line and text are shown; they show or hide together. */
    private static void section(Dialog info, StringBuilder shown, String name, int heading, int line, int text) {
        boolean visible = info.findViewById(text).getVisibility() == View.VISIBLE;
        assertEquals(name, visible, info.findViewById(heading).getVisibility() == View.VISIBLE);
        assertEquals(name, visible, info.findViewById(line).getVisibility() == View.VISIBLE);
        if (visible)
            shown.append(" | ").append(name).append(": ").append(((TextView) info.findViewById(text)).getText());
    }

    /** The progress dialog is removed, no info dialog followed it, and the toast says so. */
    private static void assertGaveUp(Activity screen, Dialog progress) {
        // Robolectric's removeDialog only forgets the dialog (Android's also dismisses it).
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Lets the screen's pending fetch end; a failed one leaves the progress dialog to the give-up timeout. */
    private void awaitFailedFetch(Audio460457 screen) {
        for (int i = 0; i < 250 && screen.pendingTask.getStatus() != AsyncTask.Status.FINISHED; i++)
            device.settle(20);
        assertEquals(ProgressDialog.class, ShadowDialog.getLatestDialog().getClass());
    }

    /** Runs the clock past the screens' give-up timeout of a pending track info fetch. */
    private static void giveUpTimeout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * InfoTask.TIMEOUT));
    }

    /** Puts a server on the live stream's address that answers every request with 404, counting them. */
    private void answerLiveAddressWithNotFound() throws IOException {
        Device.stopLiveServer();
        otherServer = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        otherServer.createContext("/", exchange -> {
            statusPageRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        otherServer.start();
    }

    /** The info dialog of the live track while the live stand-in has had the given listeners. */
    private static String liveInfo(int listeners, int unique, int peak) {
        return "Live Radio" + NL + NL + "Morning Tone | stream: The stream is online" + NL
                + "Listeners: " + listeners + " (" + unique + " unique)" + NL + "Peak listeners: " + peak + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 16 kbps | description: A live stream";
    }

    /** Restarts the live stand-in (so no earlier listener counts) and opens listeners, each taking its first bytes. */
    private static HttpURLConnection[] listen(int count) throws IOException {
        Device.stopLiveServer();
        Device.startServers();
        HttpURLConnection[] listeners = new HttpURLConnection[count];
        for (int i = 0; i < count; i++) {
            listeners[i] = (HttpURLConnection) new URL("http://localhost:8000/stream").openConnection();
            listeners[i].getInputStream().read();
        }
        return listeners;
    }

    private static void hangUp(HttpURLConnection[] listeners) {
        for (HttpURLConnection listener : listeners)
            listener.disconnect();
    }
}
