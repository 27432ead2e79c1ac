package com.bravenix.baby.shark.songs.dualimapp;

/**
 * Styleable attribute arrays of the app's custom views (declared in res/values/attrs.xml).
 */
final class ViewStyleables {
    private ViewStyleables() {
    }

    static final class StyleableAttrs {
        /** Index 0: the tint colour (a colour or a colour state list). */
        static final int[] TintableImageView = { R.attr.tint_color };
        /** Index 0: the slide duration in milliseconds. */
        static final int[] SlidingPanel = { R.attr.slide_duration };

        private StyleableAttrs() {
        }
    }
}
