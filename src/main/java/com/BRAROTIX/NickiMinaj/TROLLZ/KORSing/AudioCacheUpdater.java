package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED):
 * marks the item complete and DOWNLOADED with its path, writes the file back and reports the
 * result by a local broadcast that echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, so it goes foreground at once, under its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.KEY");
        String result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map if there is one, else the file, else a new map for that file
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setItemComplete(key, true);
            cacheMap.setItemPath(key, intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.PATH"));
            cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cacheMap);
        } catch (IOException | IllegalArgumentException e) {
            result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheUpdater.broadcast.ERROR";
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
