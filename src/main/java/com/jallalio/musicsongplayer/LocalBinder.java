package com.jallalio.musicsongplayer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a service bound within the app: it hands the service itself to the client.
 */
public class LocalBinder<T> extends Binder {
    /** Weak, so a binder still held by the system does not keep a destroyed service alive. */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
