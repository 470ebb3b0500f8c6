/*
 * Holds the mutable record for one track: a CacheState plus the file path, the cached flag and the
 * saved position, all kept in public fields that holders write directly.
 */
package com.mivorio.dev794332.app934587;

/**
 * One entry of an AudioCacheMap: what is known of a track URI's download and playback.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    /**
     * A new entry starts at NONE, before any download or playback has touched it.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Absolute path of the track's file in the cache directory, or "" while none is assigned.
     */
    public String fileName = "";
    /**
     * True while the file at fileName is kept for offline play.
     */
    public boolean cached;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    /**
     * A fresh entry that no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
