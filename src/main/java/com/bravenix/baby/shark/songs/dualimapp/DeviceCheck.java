/*
 * Has a single static check that reads the current user's restrictions through the application
 * instance, so callers need no Context.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Tells whether this device lets the app set a wallpaper; if not, the galleries offer no
 * set-as-wallpaper action.
 */
final class DeviceCheck {
    private DeviceCheck() {
    }

    /**
     * True when the device's user may not change the wallpaper (a restriction set by the device
     * administrator).
     */
    static boolean isWallpaperUnsupported() {
        // The wallpaper restriction exists only from API 24, so older devices always report
        // wallpapers as supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        UserManager um = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }
}
