/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive,
 * and serviceReference.get() can return null.
 */
package com.mivorio.dev794332.app934587;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind them.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
