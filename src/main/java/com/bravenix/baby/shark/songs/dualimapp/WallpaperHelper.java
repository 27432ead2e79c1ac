/*
 * Checks through the package manager which wallpaper intents some activity can handle, and starts
 * the system picker.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Ways to set a wallpaper other than the direct WallpaperManager call: the ACTION_ATTACH_DATA
 * chooser, and the system's wallpaper picker when no app takes that chooser.
 */
final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * True when some app takes an image through ACTION_ATTACH_DATA ("Set as"), so a device that
     * predates the chooser check can still offer it.
     */
    static boolean useChooser() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        // Only activities that accept images count, so the check matches what a Set-as chooser for
        // a picture would list.
        intent.setType("image/*");
        return resolves(intent);
    }

    /**
     * True when the system's wallpaper picker is there to fall back on.
     */
    static boolean hasFallback() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /**
     * Opens the system's wallpaper picker, where the user can choose the copy just saved to
     * Pictures.
     */
    static void runFallback(Activity activity) {
        // Without a handler this throws ActivityNotFoundException, so hasFallback must be called
        // first.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        PackageManager pm = AndromoApplication.getInstance().getPackageManager();
        // An empty match list means no installed activity handles the intent.
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }
}
