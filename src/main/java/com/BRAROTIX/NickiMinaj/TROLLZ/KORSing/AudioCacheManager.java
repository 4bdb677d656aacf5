/*
 * Declares the operations on the audio cache. Setters change one entry's size, status or
 * completion, or the current file; download calls start or cancel downloads by URL; lookups return
 * an entry, its cached state, path and file name, or the cache folder.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.PendingIntent;

/**
 * The calls a bound client can make on the audio cache.
 */
public interface AudioCacheManager {
    void setItemSize(String key, int size);
    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);
    void setItemStatus(String key, CacheItem.CacheState status);
    void setItemComplete(String key, boolean completed);
    void setCurrentFile(String currentFile);
    boolean download(String fromUrl);
    boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String fromUrl);
    CacheItem getCacheItem(String key);
    boolean hasEntry(String key);
    boolean isCached(String fromUrl);
    String getItemPath(String fromUrl);
    String getItemFileName(String fromUrl);
    String getCacheDirectory();
}
