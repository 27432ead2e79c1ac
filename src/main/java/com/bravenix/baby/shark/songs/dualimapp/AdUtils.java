/*
 * One static entry point for a content ad in a layout; it returns without touching the activity or
 * the layout.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are an outside service that this build does not have. Loads nothing, so the ad
 * layout stays empty.
 */
final class AdUtils {
    private AdUtils() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }
}
