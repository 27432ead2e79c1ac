/*
 * Repeats a toggle on a Handler loop, rescheduling itself after each run for as long as the public
 * running flag is set.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.os.Handler;

/**
 * Runs the given toggle every interval while running is set. The caller starts it by posting
 * runnable and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkHelper {
    /**
     * Created on the thread that builds the helper, so the toggle runs on that thread's looper.
     */
    public final Handler handler = new Handler();
    public long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public BlinkHelper(final Runnable toggle) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // Clearing running without removing runnable lets one pending toggle still run
                // before the loop ends.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
