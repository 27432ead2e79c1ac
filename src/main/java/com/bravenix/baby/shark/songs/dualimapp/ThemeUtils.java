/*
 * Reads values from a context's current theme. Colours go through a one-attribute
 * styled-attributes array and resource ids through the theme's attribute resolution.
 * createThemedContext wraps a context so that these reads see a different theme.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme's accent colour (colorAccent). */
    static int getAccentColor(Context ctx) {
        return resolveColor(ctx, R.attr.colorAccent);
    }

    /** The resource id an attribute of the theme points at, or 0 when it names none. */
    static int resolveResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references follows an attribute that points at another attribute. false means
        // the theme does not define it, and a literal value leaves resourceId 0.
        if (!ctx.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context ctx) {
        // With no fallback, a missing colour comes back as 0, fully transparent.
        return getColor(ctx, android.R.attr.textColorPrimary, 0);
    }

    /** The context with the given theme (overlay) applied on top of its own. */
    static Context createThemedContext(Context ctx, int resId) {
        return new ContextThemeWrapper(ctx, resId);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    static int getSecondaryColor(Context ctx, int fallback) {
        return getColor(ctx, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute names (a colour value or a colour resource), or 0. */
    static int resolveColor(Context ctx, int attr) {
        return getColor(ctx, attr, 0);
    }

    private static int getColor(Context ctx, int attr, int fallback) {
        // The array has one slot, so the colour is read at index 0.
        TypedArray array = ctx.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            // recycle must follow every obtainStyledAttributes, even when getColor throws.
            array.recycle();
        }
    }
}
