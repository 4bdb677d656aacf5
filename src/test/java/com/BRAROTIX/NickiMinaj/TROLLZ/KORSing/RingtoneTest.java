/*
 * Runs the three playlist screens through the context-menu jobs "Set as ringtone", "Set as
 * notification sound" and "Set as alarm sound", plus "Share", using the Device helper. Each job
 * test grants or withholds the write-settings app op and the storage permission, picks a menu
 * item, answers the prompts the screen raises, then waits for SetRingtoneService's toast. After
 * that it checks the copied file, the media-store row and the default sound uri.
 * MediaStoreProvider stands in for the media store under the "media" authority, and its rows show
 * whether anything was set. The refusal tests cover denied prompts, a live track, no telephony, no
 * external storage and an unreachable remote track.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets tracks as ringtone, notification sound and alarm sound from the screens' context menus, through the
 * write-settings and storage prompts and SetRingtoneService, and shares a track; plus the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Menu items are found by their shown text, so these must match the menu labels exactly.
     */
    private static final String RINGTONE = "Set as ringtone";
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String ALARM = "Set as alarm sound";

    /**
     * The device's media store, kept in memory (Robolectric's own media provider refuses the _data column
     * under SDK 35): it keeps the rows it is given and answers their uri and mime type.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order. insert answers with the row's 1-based position as its
         * id, so getType maps id n back to rows[n-1]: the first insert returns id 1, and getType
         * on that uri reads rows.get(0).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * query returns null and update and delete change nothing; only insert and getType take
         * part in the jobs checked here.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    private Device device;
    private MediaStoreProvider media;

    @Before
    public void setUp() throws Exception {
        // Servers are started before each test because remoteTrackNeedsItsServerOrTheCache stops
        // the file server, and restarts it in its finally block.
        Device.startServers();
        // A fresh process: no cache map left registered by an earlier test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        device = new Device();
        // External storage counts as mounted unless a test changes it before launching, as
        // noExternalStorageIsRefused does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under the "media" authority routes the screen's MediaStore inserts here;
        // assertSoundSet later checks that the default uri points at this authority.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    // ---- jobs ----

    @Test
    public void ringtoneAfterBothPromptsAnsweredYes() throws Exception {
        // MODE_ERRORED makes the screen ask for write-settings access first, so the answers come
        // in that order: settings screen, then storage prompt.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = launch(Audio460304.class);
        choose(screen, 0, RINGTONE);
        answerSettingsScreen(screen, true);
        answerStoragePrompt(screen, true);
        assertSoundSet(screen, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Audio460304/track1.mp3",
                MediaStore.Audio.Media.IS_RINGTONE, "The track is now your ringtone");
    }

    @Test
    public void notificationSoundAlreadyPermitted() throws Exception {
        // Storage is granted before launch, so the job runs straight through with no prompt to
        // answer.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch(Audio460304.class);
        choose(screen, 1, NOTIFICATION);
        assertSoundSet(screen, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Audio460304/track2.mp3", MediaStore.Audio.Media.IS_NOTIFICATION, "The track is now your notification sound");
    }

    @Test
    public void alarmSoundAfterStoragePrompt() throws Exception {
        // Only the storage prompt is answered here; this test never sets the write-settings op to
        // errored.
        Activity screen = launch(Audio460304.class);
        choose(screen, 0, ALARM);
        answerStoragePrompt(screen, true);
        assertSoundSet(screen, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Audio460304/track1.mp3",
                MediaStore.Audio.Media.IS_ALARM, "The track is now your alarm sound");
    }

    @Test
    public void ringtoneOnTheSubclassScreenAfterBothPrompts() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = launch(Audio460434.class);
        choose(screen, 0, RINGTONE);
        answerSettingsScreen(screen, true);
        answerStoragePrompt(screen, true);
        assertSoundSet(screen, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Audio460434/track1.mp3",
                MediaStore.Audio.Media.IS_RINGTONE, "The track is now your ringtone");
    }

    @Test
    public void notificationSoundOn457AfterRationaleAndStoragePrompt() throws Exception {
        // With the rationale flag on, the screen shows its own confirm message before the system
        // storage prompt, and the test answers both in turn.
        shadowOf(device.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity screen = launch(Audio460457.class);
        choose(screen, 0, NOTIFICATION);
        answerConfirm(screen, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStoragePrompt(screen, true);
        assertSoundSet(screen, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Audio460457/track1.mp3", MediaStore.Audio.Media.IS_NOTIFICATION, "The track is now your notification sound");
    }

    @Test
    public void remoteTrackAsAlarmSoundOn457() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch(Audio460457.class);
        // On this screen, position 1 is a remote track. Its copy must still match the asset of the
        // same path byte for byte.
        choose(screen, 1, ALARM);
        assertSoundSet(screen, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Audio460457/remote1.mp3",
                MediaStore.Audio.Media.IS_ALARM, "The track is now your alarm sound");
    }

    // ---- refusals ----

    @Test
    public void deniedPromptsSetNothing() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = launch(Audio460457.class);
        choose(screen, 0, NOTIFICATION);
        answerSettingsScreen(screen, false);
        // Denying the settings screen ends the job before any storage request, so no permission
        // request is recorded.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // The second job has settings allowed and fails only at the denied storage prompt.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        choose(screen, 0, ALARM);
        answerStoragePrompt(screen, false);
        // After the denials, waiting 300 ms must bring no toast, no media row and no default
        // notification or alarm uri.
        device.settle(300);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveTrackIsRefused() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch(Audio460304.class);
        // Position 3 is the live track on this screen; it is refused at once with a toast, before
        // anything is copied or inserted.
        choose(screen, 3, ALARM);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        device.settle(300);
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void ringtoneNeedsTelephony() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch(Audio460457.class);
        AlertDialog openedWithPhone = device.contextMenu(screen, 0);
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu opened while the device still had a phone is refused at the setting.
        shadowOf(openedWithPhone).clickOnItem(Device.items(openedWithPhone).indexOf(RINGTONE));
        device.settle(300);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A menu opened after the phone is gone no longer offers the ringtone item but keeps the
        // other two.
        List<String> labels = Device.items(device.contextMenu(screen, 0));
        assertFalse(labels.contains(RINGTONE));
        assertTrue(labels.contains(NOTIFICATION) && labels.contains(ALARM));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void noExternalStorageIsRefused() throws Exception {
        // The removed state is set before launch, so the screen sees no external storage when the
        // job starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch(Audio460304.class);
        choose(screen, 0, NOTIFICATION);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        device.settle(300);
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void remoteTrackNeedsItsServerOrTheCache() throws Exception {
        String uri = "http://localhost:8089/Audio460457/remote1.mp3";
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = launch(Audio460457.class);
        // The server is stopped after launch, so the playlist is already loaded and only fetching
        // the track fails.
        Device.stopFileServer();
        try {
            choose(screen, 1, ALARM);
            // No toast has been shown yet, so waiting for the count to leave 0 yields the failure
            // toast.
            assertEquals("Unable to set the track as your alarm sound", awaitToast(0));
            assertTrue(media.rows.isEmpty());

            Device.startServers();
            choose(screen, 1, "Download");
            // Waits for the download, polling isCached in 50 ms steps for up to 5000 ms.
            for (int waited = 0; waited < 5000 && !AudioCacheService.getCache("audio_cache.dat").isCached(uri); waited += 50)
                device.settle(50);
            // Setting the alarm succeeds with the server down again because the track now comes
            // from the cache. One toast was already shown, so awaitToast waits for the count to
            // leave 1.
            Device.stopFileServer();
            choose(screen, 1, ALARM);
            assertEquals("The track is now your alarm sound", awaitToast(1));
            assertEquals(1, media.rows.size());
        } finally {
            // Restarted in finally so that a failed assertion still leaves the file server up for
            // later tests.
            Device.startServers();
        }
    }

    // ---- share ----

    @Test
    public void shareSendsTheTrackDescription() throws Exception {
        Activity screen = launch(Audio460304.class);
        choose(screen, 0, "Share");
        assertShared(screen, "Listening to Morning Tone");

        screen = launch(Audio460457.class);
        choose(screen, 1, "Share");
        assertShared(screen, "Listening to Remote Chime http://localhost:8089/Audio460457/remote1.mp3");
    }

    private static void assertShared(Activity screen, String text) {
        // Sharing starts an ACTION_SEND activity of type text/plain. For a remote track the text
        // also carries the track's address, as the second case in the share test expects.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- helpers ----

    /** Launches a screen from its launcher entry, as StartApp does, and lets it load its playlist. */
    private Activity launch(Class<? extends Activity> screen) {
        // Waits for at least one row, then settles 500 ms so the playlist finishes loading before
        // any menu is opened.
        Activity activity = device.launch(screen, null).get();
        device.awaitRows(activity, 1);
        device.settle(500);
        return activity;
    }

    /** Picks an item of a row's context menu. */
    private void choose(Activity screen, int position, String label) {
        device.choose(screen, position, label);
        // The 100 ms settle lets the chosen item's work run before the caller looks for a prompt
        // or toast.
        device.settle(100);
    }

    /** Says OK to the screen's write-settings prompt, and comes back from the system screen it opens. */
    private void answerSettingsScreen(Activity screen, boolean grant) {
        // The confirm must show the write-settings message. Pressing OK must then start the system
        // write-settings screen for a result with request code 50.
        answerConfirm(screen, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The app op is changed before the result arrives, so the screen's check on return already
        // sees the new mode.
        if (grant)
            writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Answers the storage permission prompt the screen has raised. */
    private void answerStoragePrompt(Activity screen, boolean yes) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request must name exactly WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granting comes before the callback so that the screen's own permission check passes too.
        // The callback reuses the request's code and permissions.
        if (yes)
            shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Lets the started SetRingtoneService run until the screen shows its answer; returns the toast. */
    private String awaitToast(int shownBefore) {
        // Polls in 50 ms steps for up to 5000 ms until the toast count rises above shownBefore. If
        // it never does, the latest older toast, or null, is returned.
        for (int waited = 0; waited < 5000 && ShadowToast.shownToastCount() == shownBefore; waited += 50)
            device.settle(50);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Checks the service copied the asset into the kind's folder, added it to the media store and set it. */
    private void assertSoundSet(Activity screen, int type, String folder, String asset, String kindColumn,
                                String toast) throws Exception {
        assertEquals(toast, awaitToast(0));
        // The copy is expected in the public folder for the sound kind, under the asset's file
        // name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), new File(asset).getName());
        try (InputStream original = device.app.getAssets().open(asset)) {
            // The copy is compared byte for byte with the asset, which is read through
            // InfoTask.readAll.
            assertArrayEquals(InfoTask.readAll(original), Files.readAllBytes(copy.toPath()));
        }
        // Exactly one media row must exist; its DATA column holds the copy's path and its kind
        // column is true.
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(kindColumn));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        // The default uri for the type must be id 1 under the "media" authority, which is the
        // first row this provider returned.
        assertEquals(1, ContentUris.parseId(set));
        assertEquals("media", set.getAuthority());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings op for this app's uid and package, which is the mode the screen
        // reads before deciding whether to prompt.
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
    }

    /** Checks the screen's confirm prompt shows the given message, and presses one of its buttons. */
    private static void answerConfirm(Activity screen, int messageId, int button) {
        // The screen's prompts are support-library AlertDialogs, so the latest shown dialog is
        // cast to that class.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(messageId), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(button).performClick();
        // Idling the main looper runs whatever the button click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
