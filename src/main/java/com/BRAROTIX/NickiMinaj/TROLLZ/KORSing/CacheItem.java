package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

/**
 * One entry of an AudioCacheMap: the cache and playback state of a track, keyed by its URL in the map.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True once the file at path holds the whole download. */
    public boolean complete;
    /** Local path of the downloaded file, or "" before a download was queued. */
    public String path = "";
    /** Size kept for the item; the screens reset it to 0 to clear a track's resume point. */
    public int size;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.complete = complete;
        item.path = path;
        item.size = size;
        return item;
    }
}
