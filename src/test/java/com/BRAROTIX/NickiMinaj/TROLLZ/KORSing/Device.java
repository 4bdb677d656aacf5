package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.SimpleWebServer;

/**
 * Does the device's part of a run under Robolectric, and nothing more: it creates and starts the services the
 * app starts or binds, tells the shadowed MediaPlayer how long a source plays (the media decoder's answer),
 * lets the clock run, and serves the playlists' remote and live addresses on this machine.
 */
final class Device {

    /** The length of the generated audio files in src/main/assets. */
    static final int TRACK_MILLIS = 1500;
    static final int FILE_PORT = 8089;
    static final String LIVE_ADDRESS = "http://localhost:8000/stream";

    private static SimpleWebServer fileServer;
    private static LiveStreamServer liveServer;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private Intent lastStarted;
    private int startId;

    Device() {
        resetLocalBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A DataSource has no text to look at, so the live address is compared whole
            if (!source.equals(DataSource.toDataSource(LIVE_ADDRESS)))
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            // A live stream has no length and no end (without a later event the shadow would end it at once)
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
            live.events.clear();
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return live;
        });
        bindable(AudioCacheService.class, null, "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCache.action.START");
        bindable(AudioService.class, "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.START",
                "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.PLAY");
    }

    /**
     * A new device runs a new process, with its own local broadcasts: Robolectric keeps classes between tests, and
     * the receivers of earlier tests' screens and services would otherwise still get this test's broadcasts.
     */
    private static void resetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a service the app binds, as BIND_AUTO_CREATE would, and answers binds with the given actions. */
    private void bindable(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type.getName()).get().onBind(new Intent(app, type));
        for (String action : actions) {
            // The app also starts its PLAY intents: a bind with one is told apart in runStartedServices.
            if (!"com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.audio.action.PLAY".equals(action))
                bindIntents.add(new Intent.FilterComparison(new Intent(action, null, app, type)));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    /** Starts the local file server (root src/main/assets) and the live stream stand-in, each unless running. */
    static synchronized void startServers() throws IOException {
        if (fileServer == null) {
            fileServer = new SimpleWebServer("localhost", FILE_PORT, new File("src/main/assets").getAbsoluteFile(), true);
            fileServer.start();
        }
        if (liveServer == null) {
            liveServer = new LiveStreamServer();
            liveServer.start();
        }
    }

    static synchronized void stopLiveServer() {
        if (liveServer != null) {
            liveServer.stop();
            liveServer = null;
        }
    }

    static synchronized void stopFileServer() {
        if (fileServer != null) {
            fileServer.stop();
            fileServer = null;
        }
    }

    ServiceController<? extends Service> service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands each intent the app has sent to startService (or through a PendingIntent) to its service. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists each bind among the started services too; a bind starts nothing. A bind is one
            // with an action the app only binds with, or with the very intent the app has just started.
            if (!bindIntents.contains(new Intent.FilterComparison(intent)) && intent != lastStarted)
                service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            lastStarted = intent;
        }
    }

    /** Lets the app run for the given time: the main looper, the clock, the services and the worker threads. */
    void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 20) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
