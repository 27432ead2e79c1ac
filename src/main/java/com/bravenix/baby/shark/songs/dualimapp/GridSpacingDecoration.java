/*
 * Gives every RecyclerView child the same inset on all four sides, measured once in pixels when
 * the decoration is built.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves a 1dp gap on every side of each grid cell, so neighbouring thumbnails are 2dp apart.
 */
final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    GridSpacingDecoration(Context context) {
        // applyDimension turns 1dp into pixels for the screen density and the cast truncates, so
        // at density 2.0 the inset is 2px per side.
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
