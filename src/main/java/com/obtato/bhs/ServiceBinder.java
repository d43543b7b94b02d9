package com.obtato.bhs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; callers reach the service through it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep a destroyed service alive; get() may return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
