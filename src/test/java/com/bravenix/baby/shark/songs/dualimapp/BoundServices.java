/*
 * Builds one AudioService and one AudioCacheService and registers their binders with the
 * application shadow, so a screen that binds them during a test gets these instances.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Robolectric binds no service by itself: this hands the audio screen the two services it binds,
 * the cache service for its own bind intent and the audio service for any other. Keep the object:
 * the binders hold their services only weakly.
 */
final class BoundServices {
    final AudioService audio;
    final AudioCacheService cache;

    BoundServices(Application app) {
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's bind intent must match this one, both action and component, for the cache
        // binder to be returned.
        Intent cacheBind = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(null));
    }
}
