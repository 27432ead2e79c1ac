/*
 * Glide module that makes decoded bitmaps prefer the ARGB_8888 format, giving full colour and
 * alpha at more memory per pixel, and registers no extra components.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Set default preferred bitmap config.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
