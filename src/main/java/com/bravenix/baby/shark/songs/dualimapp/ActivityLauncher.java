/*
 * Starts the given intent from the given activity; a static helper with no state.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens another screen of the app from the given one.
 */
final class ActivityLauncher {
    private ActivityLauncher() {
    }

    static void start(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
