/*
 * Declares only the nested callback type. The outer interface has no methods of its own, so
 * implementing it adds no obligations.
 */
package com.mivorio.dev794332.app934587;

/**
 * Marks a holder of cache status. StatusCallback is told of every status change in an
 * AudioCacheMap, keyed by the track URI.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
