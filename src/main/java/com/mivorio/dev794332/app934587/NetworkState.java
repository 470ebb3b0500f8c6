/*
 * Answers two readiness checks from static state: whether the device has a connected active
 * network, read through the ConnectivityManager of the Context that init stores, and whether
 * AudioCacheMap has a cache folder. Both answer false until that state is filled in.
 */
package com.mivorio.dev794332.app934587;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, for starting downloads, and whether the cached files
 * can be looked at.
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    /**
     * AudioCacheService hands over its Context when it is created; until then no network counts
     * as available.
     */
    static void init(Context ctx) {
        // The application Context is kept, not the caller's, so this static field can outlive the
        // component that passed it.
        context = ctx.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager and a null active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The cached files are in app-private storage, which needs no network: they can be looked at
     * once AudioCacheService has set their folder.
     */
    public static boolean isStorageAvailable() {
        return AudioCacheMap.directory.length() > 0;
    }
}
