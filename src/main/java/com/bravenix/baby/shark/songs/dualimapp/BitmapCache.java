/*
 * Keeps one process-wide LRU map from asset path to decoded drawable, limited by total bitmap
 * bytes. Misses start the caller's ImageLoadTask, which stores its result through put.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

/**
 * App-wide memory cache of decoded thumbnails, keyed by asset path. It may use an eighth of the
 * memory the app is allowed.
 */
final class BitmapCache {

    private static BitmapCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private BitmapCache(int maxBytes) {
        cache = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Sizes entries in bytes, so the constructor's maxBytes caps the bitmaps' total
                // byte count.
                return value.getBitmap().getByteCount();
            }
        };
    }

    static synchronized BitmapCache getInstance(Context ctx) {
        if (instance == null) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // A memory class of 64 gives 64 × 1024 × 1024 / 8 = 8,388,608 bytes.
            instance = new BitmapCache(am.getMemoryClass() * 1024 * 1024 / 8);
        }
        return instance;
    }

    /**
     * Returns the cached drawable for key, or starts task, which caches the drawable once it is
     * decoded, and returns null.
     */
    BitmapDrawable get(String key, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(key);
        if (drawable == null) {
            // Each miss runs the given task, so the task must be a fresh one, because an AsyncTask
            // runs only once.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String key, BitmapDrawable drawable) {
        cache.put(key, drawable);
    }
}
