package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from internal storage into a new AudioCacheMap, registers the map under the
 * file name with AudioCacheService and reports the result by a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME");
        String result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map is registered before LOADED is sent: the service looks it up by the file name.
            AudioCacheService.registerCache(filename, readCache(this, filename));
        } catch (FileNotFoundException e) {
            result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.FILENAME", filename);
        resultIntent.putExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** Reads the private file written by AudioCacheSaver.writeCache. */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.read(in);
            return cacheMap;
        } finally {
            in.close();
        }
    }
}
