/*
 * A fallback network stub that declines everything: priority 0, never asks to be shown, and
 * returns false for showing in a container or at an anchor view.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledAdNetwork extends FallbackAdNetwork {
    /**
     * FallbackAdManager passes this value to ViewUtils.findView when locating the target view.
     */
    @Override protected final int getPriority() {
        return 0;
    }

    @Override protected final boolean shouldShow() {
        return false;
    }

    @Override public final boolean showInContainer(final Activity activity, final ViewGroup container, final ViewUtils.AdSlot adSlot) {
        return false;
    }

    @Override protected final boolean canShowIn(final Activity activity, final View anchor) {
        return false;
    }
}
