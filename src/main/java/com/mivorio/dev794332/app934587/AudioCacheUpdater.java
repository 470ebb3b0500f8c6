/*
 * Applies one finished download to a cache file on a worker thread while running as a foreground
 * service. It prefers the map AudioCacheService has published under that file name, so a live map
 * and its file stay in step. Otherwise it reads the file, or starts an empty map when there is no
 * file, and writes the result back. A reply is sent whatever the outcome.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * key is marked cached and DOWNLOADED at its path in that file's map (the published one, else the
 * file's content), and the file is saved. SAVED or ERROR carries the request's extras back, so
 * AudioCacheService gets the key, the path and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.dev794332.app934587";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + ".extra.KEY";
    private static final String EXTRA_PATH = PREFIX + ".extra.PATH";
    private static final String BROADCAST_SAVED = PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent result = new Intent(BROADCAST_ERROR);
        // The request's extras are copied into the reply before the action is decided. That is how
        // the file name, key, path and any other extras reach the receiver on both SAVED and
        // ERROR.
        result.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map loaded or created here is never published, so it is only used for this save.
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            // This calls the map's statusCallback if it has one; a map created by load or by the
            // constructor here has none.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // An IOException from load or save leaves the reply as ERROR. If load failed, nothing
            // is written.
            map.save(file);
            result.setAction(BROADCAST_SAVED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
