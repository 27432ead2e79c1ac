/*
 * A Runnable that starts an animation on a view later, for example when posted to a handler, and
 * holds the view only weakly.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    /**
     * The weak reference lets the view be garbage collected while this runnable is still queued.
     */
    private final WeakReference<View> viewRef;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override public final void run() {
        final View view = this.viewRef.get();
        if ((view != null) && (this.animation != null)) {
            // Only GONE views are skipped; INVISIBLE ones still get the animation.
            if (view.getVisibility() != View.GONE)  {
                view.startAnimation(this.animation);
            }
        }
    }
}
