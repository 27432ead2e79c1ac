package com.bravenix.baby.shark.songs.dualimapp;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed here; nothing else on the builder is set.
     */
    @Override
    public final void a(f_2 builder) {
        // Set default preferred bitmap config.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
