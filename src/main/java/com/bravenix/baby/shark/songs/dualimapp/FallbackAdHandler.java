/*
 * Declares the two calls a network makes on its handler, one passing the activity and anchor view
 * it gave up on.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in: ads are an outside service that this build does not have. What a network calls back
 * when it could not show an ad.
 */
interface FallbackAdHandler {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View anchor);
}
