package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * Told by an AudioCacheMap about every change of one of its items.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
