/*
 * Support ViewPager that records the last state passed to onRestoreInstanceState in a
 * package-visible field.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo screens' pager (R.id.pager). It keeps the state it was restored with until the
 * screen selects a page and drops it.
 */
public class PhotoViewPager extends ViewPager {

    Parcelable pendingState;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Stored before super runs, so other classes in the package can read the state even after
        // the pager has applied it.
        pendingState = state;
        super.onRestoreInstanceState(state);
    }
}
