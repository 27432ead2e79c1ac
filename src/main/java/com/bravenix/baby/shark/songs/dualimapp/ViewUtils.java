/*
 * Holds the single ad slot position UP and a helper that finds a view by id beneath an anchor
 * view.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.view.View;

/**
 * Stand-in: ads are an outside service that this build does not have. Where an ad would go and the
 * view it would go in.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    enum AdSlot {
        UP
    }

    /** The view with the given id inside anchor, or null. */
    static View findView(View anchor, int id) {
        return anchor.findViewById(id);
    }
}
