/*
 * Supplies the defaults that ad networks such as BackupAdNetwork inherit. fallbackHandler and
 * isFallback are not read in this class.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in: ads are an outside service that this build does not have. Base of the ad networks:
 * priority 0, never wants to show, refuses every container and anchor, and the life-cycle calls
 * do nothing.
 */
public class FallbackAdNetwork {
    FallbackAdHandler fallbackHandler;
    boolean isFallback;

    protected int getPriority() {
        return 0;
    }

    protected boolean shouldShow() {
        return false;
    }

    /**
     * A false return tells the caller that the container was left unfilled.
     */
    public boolean showInContainer(Activity activity, ViewGroup container, ViewUtils.AdSlot adSlot) {
        return false;
    }

    protected boolean canShowIn(Activity activity, View anchor) {
        return false;
    }

    void onActivityCreate(Activity activity) {
    }

    void onActivityPause(Activity activity) {
    }

    void onActivityDestroy(Activity activity) {
    }
}
