/*
 * Static lookups on a context. It gives the theme's primary colour, the theme resource id through
 * AndromoActivity.ActivityHelper, and the app label.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;

/**
 * Theme and naming values the screens hand to their ad and share texts.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** The theme's primary colour. */
    static int getThemeColor(Context ctx) {
        return ThemeUtils.resolveColor(ctx, R.attr.colorPrimary);
    }

    /** The theme resource id the context is drawn with. */
    static int getColorTheme(Context ctx) {
        // When ctx is an activity, its own manifest theme wins over the application's.
        return AndromoActivity.ActivityHelper.getThemeId(ctx);
    }

    /**
     * The application's label. The name is plain text, so the theme colour the callers pass is
     * not applied to it.
     */
    static String getAppName(Context ctx, int themeColor) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
