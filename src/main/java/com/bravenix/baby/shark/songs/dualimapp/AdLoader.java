/*
 * Entry points the screens call to load, show or refresh an ad in a LinearLayout. Every method
 * returns at once without touching the activity or the layout, so callers may call them in any
 * order.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are an outside service that this build does not have. Loads nothing, so the
 * screens' ad layouts stay empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
    }

    static void showAd(Activity activity, LinearLayout layout) {
    }

    static void load(Activity activity, LinearLayout layout) {
    }

    static void load(Activity activity, LinearLayout layout, ViewUtils.AdSlot slot) {
    }

    static void refresh() {
    }
}
