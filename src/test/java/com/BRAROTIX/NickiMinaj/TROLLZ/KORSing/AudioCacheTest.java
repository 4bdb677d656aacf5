/*
 * Drives the app's download and cache features end to end under Robolectric: each test launches a
 * playlist screen, picks entries from a remote row's context menu and polls with settleUntil until
 * the cache service, audio service, notification manager or recorded broadcasts reach the state it
 * expects. setUp builds a fresh Device through newProcess and tearDown closes the app, so tests
 * share nothing but the servers. The receiver registered in newProcess appends every AudioCache
 * broadcast to broadcasts, which broadcast() searches by action and address. The helpers at the
 * end reach the running services through the Device and read the player's data source by
 * reflection to tell streaming from playing a file.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Downloads and the audio cache, from a remote row's context menu (groups 11 to 19) of Audio460304 and
 * Audio460457 through AudioCacheService, FileDownloader, AudioCacheSaver/Loader and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes the app's action and class names; X prefixes the names of intent extras.
     */
    private static final String P = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.";
    private static final String X = P + "extra.";
    /**
     * Each address's path is also an asset path under src/main/assets, so
     * asset("Audio460304/remote1.mp3") gives the bytes a download of REMOTE_304 must produce.
     */
    private static final String REMOTE_304 = "http://localhost:8089/Audio460304/remote1.mp3";
    private static final String REMOTE2_304 = "http://localhost:8089/Audio460304/remote2.mp3";
    private static final String REMOTE_457 = "http://localhost:8089/Audio460457/remote1.mp3";
    private static final String REMOTE2_457 = "http://localhost:8089/Audio460457/remote2.mp3";

    /**
     * Replaced by newProcess and launch; controller is set back to null by closeApp, which makes a
     * second closeApp do nothing.
     */
    private Device device;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /** The AudioCache broadcasts sent so far. */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The servers are started before the new Device is built, so the screen's first playlist
        // load can reach them.
        Device.startServers();
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // startServers is called again after closing, since several tests call
        // Device.stopFileServer and the next test needs the file server.
        closeApp();
        Device.startServers();
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // launch waits until the playlist is expanded, so row 2 exists; its address is REMOTE_304,
        // which the checks below look up.
        launch("Audio460304");
        choose(2, R.string.audio_context_menu_download_and_play);
        settleUntil("it plays", () -> audio().isPlaying());

        // The finished record must be complete, in DOWNLOADED state, stored directly in the cache
        // directory and byte for byte equal to the asset.
        CacheItem item = cache().getCacheItem(REMOTE_304);
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(new File(cache().getCacheDirectory()), new File(item.path).getParentFile());
        assertArrayEquals(asset("Audio460304/remote1.mp3"), Files.readAllBytes(new File(item.path).toPath()));
        // The player must have been given the local path, not the address.
        assertPlaysFile(item.path);
        assertEquals("Remote Hum", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void downloadOnlyStoresTheFileWithoutPlaying() throws Exception {
        launch("Audio460457");
        choose(1, R.string.audio_context_menu_download);
        settleUntil("it is downloaded", () -> cache().isCached(REMOTE_457));

        // The DOWNLOADED broadcast must carry the same path in TO_PATH that the cache map reports.
        String path = cache().getItemPath(REMOTE_457);
        assertArrayEquals(asset("Audio460457/remote1.mp3"), Files.readAllBytes(new File(path).toPath()));
        Intent downloaded = broadcast("DOWNLOADED", REMOTE_457);
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        // The screen plays its first track on open; the downloaded one is not played
        assertFalse(playing(REMOTE_457));
    }

    @Test
    public void theDownloadNotificationShowsProgressWhileDownloading() throws Exception {
        // The receiver is registered before the download is chosen so it sees the first PROGRESS
        // broadcast; it takes a snapshot of the notification at that moment.
        launch("Audio460457");
        // Looks at the notification when the downloader reports progress (after the service has handled it)
        final List<Notification> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(notification());
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        choose(1, R.string.audio_context_menu_download);
        // Checked before any settle, so the notification must already be posted while the request
        // is being handled.
        assertEquals("Downloading", notification().extras.getString(Notification.EXTRA_TITLE));
        settleUntil("it is downloaded", () -> cache().isCached(REMOTE_457));

        Notification progress = shown.get(0);
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        // The text is the cached file's name, and the maximum equals the asset's size, e.g. the
        // full byte count of remote1.mp3, with some progress already past 0.
        assertEquals(new File(cache().getItemPath(REMOTE_457)).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int size = asset("Audio460457/remote1.mp3").length;
        assertEquals(size, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Once the download has ended, no notification with the download id remains.
        assertNull("the notification goes when the download ends", notification());
    }

    @Test
    public void cancelDownloadStopsItAndLeavesNoFile() throws Exception {
        launch("Audio460304");
        choose(2, R.string.audio_context_menu_download);
        // The path is read between starting and cancelling, so the file it names can be checked
        // afterwards.
        String path = cache().getItemPath(REMOTE_304);
        choose(2, R.string.audio_context_menu_cancel_download);
        settleUntil("it is cancelled", () -> cache().getCacheItem(REMOTE_304).state == CacheItem.CacheState.CANCELLED);
        // Settling a while longer after the state turns CANCELLED lets work still under way run
        // before the file and notification are checked.
        device.settle(200);

        assertFalse(cache().getCacheItem(REMOTE_304).complete);
        assertFalse(new File(path).exists());
        assertNull(notification());
    }

    @Test
    public void playStreamsAnUndownloadedTrackAndPlaysADownloadedOneFromItsFile() throws Exception {
        // Row 1 of Audio460457 is REMOTE_457, not downloaded yet, so Play must stream it from its
        // address.
        launch("Audio460457");
        choose(1, R.string.audio_context_menu_play);
        settleUntil("it plays", () -> playing(REMOTE_457));
        assertTrue(audio().isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE_457), shadowOf(player()).getDataSource());
        choose(1, R.string.audio_context_menu_stop);

        // After a download, playing the same row again must take the cached file; with the file
        // server stopped, only that path can work.
        choose(1, R.string.audio_context_menu_download);
        settleUntil("it is downloaded", () -> cache().isCached(REMOTE_457));
        // Played from the file, so the server is not needed
        Device.stopFileServer();
        choose(1, R.string.audio_context_menu_play);
        settleUntil("it plays", () -> playing(REMOTE_457));
        assertPlaysFile(cache().getItemPath(REMOTE_457));
    }

    @Test
    public void pauseAndStopActOnThePlayingRowOnly() throws Exception {
        launch("Audio460304");
        // Before anything plays, the row offers no Pause.
        assertNull(menuItem(2, R.string.audio_context_menu_pause));
        choose(2, R.string.audio_context_menu_play);
        settleUntil("it plays", () -> audio().isPlaying());
        // Another remote row of the list offers neither
        assertNull(menuItem(4, R.string.audio_context_menu_pause));
        assertNull(menuItem(4, R.string.audio_context_menu_stop));

        // Pause and Stop are then chosen on the playing row and must move the audio service to
        // paused and stopped.
        choose(2, R.string.audio_context_menu_pause);
        settleUntil("it pauses", () -> audio().isPaused());
        choose(2, R.string.audio_context_menu_stop);
        settleUntil("it stops", () -> audio().isStopped());
    }

    @Test
    public void clearResumeRewindsThePlayingTrack() throws Exception {
        launch("Audio460457");
        choose(1, R.string.audio_context_menu_play);
        settleUntil("it plays", () -> audio().isPlaying());
        // Half a second of playback moves the position past 0, so the rewind below is visible.
        device.settle(500);
        choose(1, R.string.audio_context_menu_pause);
        settleUntil("it pauses", () -> audio().isPaused());
        assertTrue(audio().getCurrentPosition() > 0);

        // Clearing the resume point must bring the position back to 0 yet keep the cache entry for
        // the address.
        choose(1, R.string.audio_context_menu_clear_resume);
        device.settle(100);
        assertEquals(0, audio().getCurrentPosition());
        assertTrue(cache().hasEntry(REMOTE_457));
    }

    @Test
    public void deleteDownloadDeletesTheFile() throws Exception {
        launch("Audio460304");
        choose(2, R.string.audio_context_menu_download);
        settleUntil("it is downloaded", () -> cache().isCached(REMOTE_304));
        String path = cache().getItemPath(REMOTE_304);

        // Deleting must remove both the file and the cached flag; the DELETED broadcast names the
        // removed path.
        choose(2, R.string.audio_context_menu_delete_download);
        settleUntil("it is deleted", () -> !new File(path).exists() && !cache().isCached(REMOTE_304));
        assertEquals(path, broadcast("DELETED", REMOTE_304).getStringExtra(X + "TO_PATH"));
        // The record itself stays, now marked incomplete, so getCacheItem still returns it.
        assertFalse(cache().getCacheItem(REMOTE_304).complete);
    }

    @Test
    public void theCacheSurvivesClosingAndReopeningTheApp() throws Exception {
        launch("Audio460304");
        choose(2, R.string.audio_context_menu_download);
        // SAVED means the map has been written to audio_cache.dat, which the reopened app must
        // read back.
        settleUntil("it is saved", () -> broadcast("SAVED", null) != null);
        String path = cache().getItemPath(REMOTE_304);
        // newProcess also clears the static registry, so the cache map can only come from the
        // saved file.
        closeApp();
        newProcess();
        launch("Audio460304");
        settleUntil("the cache is loaded", () -> cache().isCached(REMOTE_304));
        assertEquals(path, cache().getItemPath(REMOTE_304));
        // With the file server stopped, playing can only succeed from the path kept in the
        // reloaded map.
        Device.stopFileServer();
        choose(2, R.string.audio_context_menu_play);
        settleUntil("it plays", () -> audio().isPlaying());
        assertPlaysFile(path);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndDeleted() throws Exception {
        // The cache file the screen kept before, holding a downloaded track
        File file = new File(device.app.getCacheDir(), "old.mp3");
        // A complete record pointing at a file in the app's cache directory, written under the
        // per-screen name Audio460457_cache.dat.
        Files.write(file.toPath(), asset("Audio460457/remote1.mp3"));
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setItemPath(REMOTE_457, file.getPath());
        old.setItemComplete(REMOTE_457, true);
        AudioCacheSaver.writeCache(device.app, "Audio460457_cache.dat", old);

        launch("Audio460457");
        // Opening the screen must merge that record into the shared cache, keeping the old path
        // rather than downloading again.
        settleUntil("it is merged", () -> cache().isCached(REMOTE_457));
        assertEquals(file.getPath(), cache().getItemPath(REMOTE_457));
        settleUntil("the screen's file is deleted", () -> !device.app.getFileStreamPath("Audio460457_cache.dat").exists());
        closeApp();
        // Closing saves the shared map, and the saved file must still hold the merged entry.
        settleUntil("the cache is saved", () -> device.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(AudioCacheLoader.readCache(device.app, "audio_cache.dat").isCached(REMOTE_457));
    }

    @Test
    public void aFailedDownloadReportsItsErrorAndLeavesNothingComplete() throws Exception {
        launch("Audio460304");
        // Server gone
        Device.stopFileServer();
        choose(2, R.string.audio_context_menu_download);
        String path = cache().getItemPath(REMOTE_304);
        settleUntil("the error is reported", () -> broadcast("ERROR", REMOTE_304) != null);
        assertTrue(broadcast("ERROR", REMOTE_304).getStringExtra(X + "ERROR_MESSAGE").length() > 0);
        assertFailed(REMOTE_304, path);

        // File missing
        Device.startServers();
        String missing = "http://localhost:8089/Audio460304/missing.mp3";
        // No row has this address, so the download is asked of the cache service directly; the
        // server answers 404, which yields the exact message checked below.
        cache().download(missing);
        settleUntil("the error is reported", () -> broadcast("ERROR", missing) != null);
        assertEquals("The server answered with error 404", broadcast("ERROR", missing).getStringExtra(X + "ERROR_MESSAGE"));
        assertFailed(missing, cache().getItemPath(missing));
    }

    /** A download that the server cuts off before the length it announced is an error, and nothing of it is kept. */
    @Test
    public void aDownloadCutOffMidwayIsAnError() throws Exception {
        // The file server is replaced by a raw socket on the same port that announces the full
        // length but sends half the body; for a 10000-byte file it sends the headers with
        // Content-Length 10000, then 5000 bytes, then closes.
        launch("Audio460304");
        final byte[] file = asset("Audio460304/remote1.mp3");
        final int sent = file.length / 2;
        Device.stopFileServer();
        try (final ServerSocket server = new ServerSocket()) {
            // Address reuse lets the socket bind right after the file server released the port.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("localhost", Device.FILE_PORT));
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    // Only the request line is read before answering; the rest of the request is
                    // ignored.
                    new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + file.length
                            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                    out.write(file, 0, sent);
                    out.flush();
                }
                catch (IOException e) {
                    // The download then fails on its own
                }
            }).start();

            // Chosen inside the try block so the socket is still bound when the download connects;
            // it is closed when the block ends.
            choose(2, R.string.audio_context_menu_download);
            String path = cache().getItemPath(REMOTE_304);
            settleUntil("the error is reported", () -> broadcast("ERROR", REMOTE_304) != null);
            // The message is the download_error_incomplete string filled with the bytes received
            // and the announced length, e.g. 5000 and 10000.
            assertEquals(screen.getString(R.string.download_error_incomplete, sent, file.length),
                    broadcast("ERROR", REMOTE_304).getStringExtra(X + "ERROR_MESSAGE"));
            assertFailed(REMOTE_304, path);
        }
    }

    /**
     * Opening a screen again checks its rows' cache records once its playlist is there: a downloaded flag whose file
     * is gone is cleared, and a PLAYING record of a row that is not playing becomes STOPPED.
     */
    @Test
    public void reopeningAScreenChecksItsRowsCacheRecords() throws Exception {
        // Run for both screens, each with two remote rows and their addresses.
        checksCacheRecordsOnReopen("Audio460304", 2, REMOTE_304, 4, REMOTE2_304);
        checksCacheRecordsOnReopen("Audio460457", 1, REMOTE_457, 3, REMOTE2_457);
    }

    /**
     * Downloads two rows, destroys only the screen so the cache service keeps its map, then
     * deletes the first file and marks the second record PLAYING while nothing plays.
     */
    private void checksCacheRecordsOnReopen(String name, int row, String url, int row2, String url2) throws Exception {
        launch(name);
        choose(row, R.string.audio_context_menu_download);
        choose(row2, R.string.audio_context_menu_download);
        settleUntil("both are downloaded", () -> cache().isCached(url) && cache().isCached(url2));
        controller.pause().stop().destroy();
        assertTrue(new File(cache().getItemPath(url)).delete());
        cache().setItemStatus(url2, CacheItem.CacheState.PLAYING);

        // On reopening, the first record must lose its complete flag and the second must become
        // STOPPED while staying complete.
        launch(name);
        settleUntil("the rows are checked", () -> !cache().getCacheItem(url).complete);
        settleUntil("the stale record is stopped", () -> cache().getCacheItem(url2).state == CacheItem.CacheState.STOPPED);
        assertTrue(cache().getCacheItem(url2).complete);
    }

    /** A request that starts no download (the file is there already, or the device is offline) leaves no notification. */
    @Test
    public void aDownloadRequestThatStartsNoDownloadLeavesNoNotification() throws Exception {
        launch("Audio460457");
        choose(1, R.string.audio_context_menu_download);
        settleUntil("it is downloaded", () -> cache().isCached(REMOTE_457));

        // Asking again for a cached file must answer ALREADY_IN_CACHE without posting a
        // notification.
        choose(1, R.string.audio_context_menu_download);
        device.settle(100);
        assertNotNull(broadcast("ALREADY_IN_CACHE", REMOTE_457));
        // Cleared so the SAVED checked below can only come from the later download.
        broadcasts.clear();
        assertNull(notification());
        // With no active network the request to download row 3 must leave no notification either.
        setNetwork(null);
        choose(3, R.string.audio_context_menu_download);
        assertNull(notification());

        // Saving once all downloads are over still works
        setNetwork(wifi());
        // Back on Wi-Fi, the same row downloads and the saved file must then hold it.
        choose(3, R.string.audio_context_menu_download);
        settleUntil("it is saved", () -> cache().isCached(REMOTE2_457) && (broadcast("SAVED", null) != null));
        assertTrue(AudioCacheLoader.readCache(device.app, "audio_cache.dat").isCached(REMOTE2_457));
    }

    /** A download asked for before any screen named the cache file is kept when the first one does. */
    @Test
    public void aDownloadQueuedBeforeTheScreenBindsIsKept() throws Exception {
        // What a screen sends while the cache service is not bound yet
        device.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", REMOTE_304));
        // The service handles the queued request before any screen has bound; the download must
        // still finish once the screen is launched.
        device.settle(100);
        launch("Audio460304");
        settleUntil("it is downloaded", () -> cache().isCached(REMOTE_304));
        assertTrue(new File(cache().getItemPath(REMOTE_304)).exists());
    }

    /** A load of the cache file asked for while that file is being saved starts once the save has ended. */
    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        // A first save runs and completes, then the broadcast list is cleared so the order of the
        // next ones can be checked.
        launch("Audio460304");
        choose(2, R.string.audio_context_menu_download);
        settleUntil("it is saved", () -> broadcast("SAVED", null) != null);
        broadcasts.clear();
        // SAVE_CACHE and LOAD_CACHE are handed to the service back to back through its controller,
        // without settling in between.
        for (String action : new String[] {"SAVE_CACHE", "LOAD_CACHE"})
            device.service(AudioCacheService.class.getName()).withIntent(
                    new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class)).startCommand(0, 0);
        // No AudioCacheLoader start may be recorded yet, since the load must wait for the save to
        // end.
        for (Intent started : shadowOf(device.app).getAllStartedServices())
            assertNotEquals("no load while saving", AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        settleUntil("it is loaded", () -> broadcast("LOADED", null) != null);
        // The first broadcast after clearing must be SAVED, so it came before LOADED.
        assertEquals(P + "AudioCache.broadcast.SAVED", broadcasts.get(0).getAction());
        assertTrue(cache().isCached(REMOTE_304));
    }

    // ---- the device and the user

    /** Starts as a new process would: no cache map registered yet (the registry is static) and a new Device. */
    private void newProcess() {
        // Setting each known cache file name to null empties the static registry, which otherwise
        // outlives the Device.
        for (String name : new String[] {"audio_cache.dat", "Audio460304_cache.dat", "Audio460457_cache.dat"})
            AudioCacheService.registerCache(name, null);
        device = new Device();
        setNetwork(wifi());
        broadcasts.clear();
        // Registered on the new Device's app after clearing the list, so only this process's
        // AudioCache broadcasts are recorded.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter(P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.LOADED"));
    }

    /** The user leaves the screen and the system ends the app's services. */
    private void closeApp() {
        // Destroys the screen first, then the audio and cache services; the settle gives work
        // started on destroy, such as saving the cache, time to run.
        if (controller != null) {
            controller.pause().stop().destroy();
            device.service(AudioService.class.getName()).destroy();
            device.service(AudioCacheService.class.getName()).destroy();
            device.settle(200);
            controller = null;
        }
    }

    /** The device is on Wi-Fi, where the screens keep downloaded files. */
    private static NetworkInfo wifi() {
        // A connected Wi-Fi network, the state every test starts in.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** Launches the screen from its launcher entry and lets it load and expand its playlist. */
    private void launch(String name) throws Exception {
        // The screen class is found under P by its name; Audio460304 expands to 6 rows and
        // Audio460457 to 5, and awaitRows must report exactly that many.
        controller = device.launch(Class.forName(P + name).asSubclass(Activity.class), null);
        screen = controller.get();
        int expanded = name.equals("Audio460304") ? 6 : 5;
        assertEquals("the playlist is expanded", expanded, device.awaitRows(screen, expanded));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // The default category is added to every filter this test builds, for both of its
        // receivers.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The item with this title in the menu the row builds on a long press (scrolled to), or null. */
    private MenuItem menuItem(int row, int title) {
        // Has the row fill a menu as a long press would, then matches items by their shown title;
        // returning null is what the Pause and Stop checks rely on.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        device.row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
                return menu.getItem(i);
        }
        return null;
    }

    private void choose(int row, int title) {
        // Fails with the item's title and row when the menu lacks it, then hands the item to the
        // screen as if it were tapped.
        MenuItem item = menuItem(row, title);
        assertNotNull(screen.getString(title) + " in the menu of row " + row, item);
        screen.onContextItemSelected(item);
    }

    private void settleUntil(String what, BooleanSupplier done) {
        // Polls in 50 ms steps and fails once 5000 ms have passed, i.e. after at most 100 settles;
        // a condition true after the third settle has waited 150 ms.
        for (int waited = 0; !done.getAsBoolean(); waited += 50) {
            assertTrue("timed out waiting until " + what, waited < 5000);
            device.settle(50);
        }
    }

    // ---- what the app shows and holds

    private AudioCacheService cache() {
        return (AudioCacheService) device.service(AudioCacheService.class.getName()).get();
    }

    private boolean playing(String uri) {
        // Both must hold: the audio service is playing and its current item has this address.
        return audio().isPlaying() && uri.equals(audio().getCurrentItem().uri);
    }

    private AudioService audio() {
        return (AudioService) device.service(AudioService.class.getName()).get();
    }

    private MediaPlayer player() throws Exception {
        // The player field is private, so it is read by reflection to reach its shadow's data
        // source.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(audio());
    }

    private void assertPlaysFile(String path) throws Exception {
        // Not streaming, and the player's data source is exactly this path.
        assertFalse(audio().isStreaming());
        assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
    }

    private void assertFailed(String url, String path) {
        // A failed download leaves an ERROR record, no cached flag, no file at its path and no
        // notification.
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(url).state);
        assertFalse(cache().isCached(url));
        assertFalse(new File(path).exists());
        assertNull(notification());
    }

    /** The download notification, or null. */
    private Notification notification() {
        // Looked up by the download notification's id; null once it has been cancelled or was
        // never posted.
        return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The last AudioCache broadcast of this kind (for this address), or null. */
    private Intent broadcast(String action, String url) {
        Intent found = null;
        for (Intent each : broadcasts) {
            // Broadcasts without FROM_URI are keyed by their FILE extra; a null url matches any
            // key, and the last match in the list wins.
            String key = each.hasExtra(X + "FROM_URI") ? each.getStringExtra(X + "FROM_URI") : each.getStringExtra(X + "FILE");
            if (each.getAction().equals(P + "AudioCache.broadcast." + action) && ((url == null) || url.equals(key)))
                found = each;
        }
        return found;
    }

    private static byte[] asset(String path) throws Exception {
        // Read relative to the working directory, giving the bytes the file server is expected to
        // serve for the same path.
        return Files.readAllBytes(new File("src/main/assets", path).toPath());
    }
}
