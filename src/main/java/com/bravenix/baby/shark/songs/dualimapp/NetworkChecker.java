/*
 * Static-only helper; the private constructor stops instances.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, through the application's ConnectivityManager.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as offline;
        // a network still connecting also gives false.
        return info != null && info.isConnected();
    }
}
