/*
 * Runs on the IntentService worker thread and handles one request at a time. The caller names a
 * cache file. That name picks both the file in app-private storage and the key under which
 * AudioCacheService gets the loaded map. The reply is a local broadcast carrying the same name, so
 * the receiver can match it to its request.
 */
package com.mivorio.dev794332.app934587;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from app-private storage, publishes its map with
 * AudioCacheService.putCacheMap, and reports LOADED, FILE_NOT_FOUND or ERROR with the name and
 * the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev794332.app934587";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + ".extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = PREFIX + ".AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // The reply starts as FILE_NOT_FOUND and changes only when the file exists, so a missing
        // file needs no branch of its own. An IOException from load turns it into ERROR, and then
        // nothing is published.
        Intent result = new Intent(BROADCAST_FILE_NOT_FOUND);
        if (file.exists()) {
            try {
                // The map is published before the action becomes LOADED. A receiver of LOADED can
                // therefore already fetch it by name.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                result.setAction(BROADCAST_LOADED);
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction(BROADCAST_ERROR);
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag passes false back. The flag is only echoed and has no effect
        // on loading.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
