/*
 * Lets a bound service hand itself to clients while holding it only weakly.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services return; clients read the service out of
 * serviceReference. The reference is weak so a binder kept by a client does not keep the service
 * alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so each read must check.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
