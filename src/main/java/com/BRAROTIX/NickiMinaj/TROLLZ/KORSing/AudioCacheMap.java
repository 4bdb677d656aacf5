package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL, least recently used first. Once it holds more
 * items than its capacity, the least recently used item is dropped and its downloaded file deleted.
 * All methods are synchronized: the main thread, the screens' sync tasks and the loader, saver and
 * updater services use the maps.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Stands for "no cache map". */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    /** Folder of the downloaded files; AudioCacheService sets it when it is created. */
    static String cacheDirectory = "";

    DeleteListener deleteListener;
    CacheStatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the items of other into this map; on the same key other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
            evict();
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        CacheItem item = edit(key);
        item.state = status;
        changed(key, item);
    }

    public synchronized void setItemComplete(String key, boolean complete) {
        CacheItem item = edit(key);
        item.complete = complete;
        changed(key, item);
    }

    public synchronized void setItemSize(String key, int size) {
        CacheItem item = edit(key);
        item.size = size;
        changed(key, item);
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        CacheItem item = edit(key);
        item.size = size;
        item.state = status;
        changed(key, item);
    }

    public synchronized void setItemPath(String key, String path) {
        CacheItem item = edit(key);
        item.path = path;
        changed(key, item);
    }

    /** True when the item is downloaded, by its complete flag or its state. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.complete || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the item, or an empty item when the key is unknown. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /** A new file path in the cache folder for the URL, keeping the URL's file extension. */
    public String createTempPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(cacheDirectory, name).getAbsolutePath();
    }

    /** Writes the items, as read back by read. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.complete);
            out.writeUTF(item.path);
            out.writeInt(item.size);
        }
    }

    /** Adds the items written by write. */
    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.complete = in.readBoolean();
            item.path = in.readUTF();
            item.size = in.readInt();
            items.put(key, item);
        }
        evict();
    }

    //The item of the key, added if missing
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    //Drops the least recently used items over capacity and deletes their files
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String path = eldest.getValue().path;
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }
}
