/*
 * Writes a cache map back to disk on a worker thread while running as a foreground service with a
 * sync notification. The caller names the file; the map is looked up in AudioCacheService under
 * that name and saved to the same name in app-private storage. The result is sent as a local
 * broadcast that carries the name back.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under a cache file name to that file in
 * app-private storage, and reports SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev794332.app934587";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    private static final String BROADCAST_SAVED = PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so it also covers a name with no published map. Only a finished
        // save switches the action to SAVED.
        Intent result = new Intent(BROADCAST_ERROR);
        if (map != null) {
            try {
                // save holds the map's lock while it writes, so changes from other threads wait
                // until the file is complete and the file holds one consistent state.
                map.save(getFileStreamPath(filename));
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
