/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context, such
 * as AudioCacheMap's cache folder lookup, can reach one. getInstance returns null until onCreate
 * has run.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Application;

/**
 * The application; keeps itself reachable for classes that have no context of their own.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
