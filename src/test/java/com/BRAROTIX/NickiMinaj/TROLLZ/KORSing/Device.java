package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.SimpleWebServer;

/**
 * Does the device's part of a run under Robolectric, and nothing of the app's: it creates and starts the services
 * the app starts or binds, tells the shadowed MediaPlayer how long a source plays (the media decoder's answer),
 * lets the clock run, and serves the playlists' remote and live addresses on this machine. It also takes the
 * launcher's and the user's steps the tests share: it launches a screen from its launcher entry, waits for the
 * rows of its list, and long-presses a row for its context menu and picks an item there.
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

    /** The app's launcher entries, in the order the launcher finds them. */
    List<ResolveInfo> launcherEntries() {
        return app.getPackageManager().queryIntentActivities(launcherIntent(), 0);
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    /**
     * Launches a screen from its launcher entry with the intent Android makes for it (as getLaunchIntentForPackage
     * does), carrying the given extras if any, and takes it through create, start and resume.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent launch = launcherIntent();
        for (ResolveInfo entry : launcherEntries()) {
            if (entry.activityInfo.name.equals(screen.getName()))
                launch.setClassName(app, entry.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (launch.getComponent() == null)
            throw new IllegalArgumentException(screen.getName() + " has no launcher entry");
        if (extras != null)
            launch.putExtras(extras);
        return Robolectric.buildActivity(screen, launch).setup();
    }

    /** How many rows the screen's list holds: 0 while it has no adapter. */
    static int rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Lets the app run until the screen's list has an adapter with at least the given rows, for at most 5 s; returns
     * the rows it holds then.
     */
    int awaitRows(Activity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int waited = 0; waited < 5000 && (list.getAdapter() == null || rows(screen) < rows); waited += 20)
            settle(20);
        return rows(screen);
    }

    /** A row of the screen's list, scrolled into sight: the app runs until the list shows it (at most 5 s). */
    View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        for (int waited = 0; waited < 5000 && list.findViewHolderForAdapterPosition(position) == null; waited += 20)
            settle(20);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", row);
        return row.itemView;
    }

    /** Long-presses a row of the screen's list, as the user does, and returns the context menu it opens. */
    AlertDialog contextMenu(Activity screen, int position) {
        assertTrue("row " + position + " opens its context menu", row(screen, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The titles of a context menu's items, in order. */
    static List<String> items(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItem(i).toString());
        return titles;
    }

    /** Long-presses a row of the screen's list and picks the item of its context menu with this title. */
    void choose(Activity screen, int position, String item) {
        AlertDialog menu = contextMenu(screen, position);
        int index = items(menu).indexOf(item);
        assertTrue(item + " in the menu of row " + position, index >= 0);
        shadowOf(menu).clickOnItem(index);
    }
}
