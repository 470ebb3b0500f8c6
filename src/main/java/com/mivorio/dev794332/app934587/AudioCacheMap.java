/*
 * Keeps the per-track cache entries of one cache file behind the object's own lock, so worker
 * threads, services and screens can share it. Readers return a default for an unknown key (an
 * empty item, an empty path, NONE) without storing anything. Every setter creates the entry
 * through item. setStatus alone calls out to statusCallback, and it does so outside the lock. save
 * and load write and read the same fields in the same order, so any change to one must be made in
 * the other.
 */
package com.mivorio.dev794332.app934587;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. A key that is not held reads as an
 * empty entry; a setter adds it. Every status change is passed to statusCallback. The map is
 * written to and read from its cache file with save and load.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * One shared instance with no listener, so anything set on it is seen by every holder of
     * EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the cached track files, set by AudioCacheService when it is created.
     */
    static String directory = "";

    /**
     * Read once per setStatus without the lock; null means nobody is told of status changes.
     */
    CacheStatusListener.StatusCallback statusCallback;
    CacheMapListener mapListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first added and load
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheMapListener listener) {
        mapListener = listener;
    }

    /**
     * Get-or-create with no locking of its own. The public callers hold the lock; load calls it on
     * a map no other thread has yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For an unknown key, the empty item returned is not put into the map, so changing it
        // leaves the map as it was.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The state is set under the lock, but the callback runs after the lock is released, on the
     * caller's thread. A listener thus never runs while this map is locked. Copying the field into
     * a local means a concurrent change between the check and the call cannot swap in a different
     * value.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        CacheStatusListener.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file for a URI in the cache directory: a hash of the whole URI keeps tracks of the same
     * name apart, the guessed name keeps it readable, e.g. "1f2e3d4c_song.mp3".
     */
    public String buildPath(String uri) {
        // %08x prints the int hash as eight hex digits. A negative hash shows as its unsigned
        // two's-complement form, e.g. a hashCode of -1 gives "ffffffff".
        return new File(directory, String.format("%08x_%s", uri.hashCode(),
                URLUtil.guessFileName(uri, null, null))).getPath();
    }

    /**
     * Every entry of other is put into this map, replacing an entry of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The other map is copied under its own lock and then added under this one, so the two
            // locks are never held together. The CacheItem objects are shared, not copied, so a
            // later change to an item through other also shows up here.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    public synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Layout: an int count, then for each entry the key, state name and file name as
            // modified UTF-8, the cached flag as one byte and the progress as an int. writeUTF
            // throws an IOException for a string whose encoding exceeds 65535 bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less reads no entries. A file that ends early throws
            // EOFException, which reaches callers as an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
