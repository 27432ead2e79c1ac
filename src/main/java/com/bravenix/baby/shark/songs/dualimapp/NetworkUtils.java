/*
 * Static-only helper that joins the connectivity check with a metered test.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Decides whether downloads that wait in the queue may start now: only on a connected network that
 * is not metered, so queued tracks are not fetched over a paid connection without a user request.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The && short-circuits, so isActiveNetworkMetered is asked only once NetworkChecker
        // reports a connected network.
        return NetworkChecker.isAvailable() && !manager.isActiveNetworkMetered();
    }
}
