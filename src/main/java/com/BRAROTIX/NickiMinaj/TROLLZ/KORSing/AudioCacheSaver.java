package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file in internal storage and
 * reports the result by a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, so it goes foreground at once, under its own id.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
        String result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.SAVED";
        try {
            writeCache(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheSaver.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes the map to a temporary file and renames it over the private file, so a load never
     * reads a half-written file.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        File file = context.getFileStreamPath(filename);
        File tempFile = File.createTempFile(filename, ".tmp", file.getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            try {
                cacheMap.write(out);
            } finally {
                out.close();
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to replace " + file);
            }
        } catch (IOException e) {
            tempFile.delete();
            throw e;
        }
    }

    /** The foreground notification of the saver and the updater. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AudioCache_notification_channel)
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }
}
