/*
 * A LinearLayout panel that shows or hides itself, optionally sliding vertically over its own
 * height with an accelerating motion. setExpanded is the only entry point: it updates the expanded
 * flag, switches layout and visibility, and builds an AnimationSet. When hiding, that set hands
 * off to hideListener to make the panel GONE. The slide duration comes from the slide_duration XML
 * attribute and is 300 ms when the attribute is absent.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {
	// Properties
	private int duration = 300;
	/**
	 * Records the last requested state, not the actual visibility, and starts false whatever
	 * visibility the XML gives.
	 */
	private boolean expanded = false;

	/**
	 * Animations
	 */
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet as) {
		super(context, as);
		TypedArray array = context.obtainStyledAttributes(as, R.styleable.SlidingPanel, 0, 0);
		this.duration = array.getInt(R.styleable.SlidingPanel_slide_duration, 300);
		array.recycle();

		// Animations
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	public final void setExpanded(boolean expanded, boolean animate) {
		// A repeat call with the current state does nothing, so a running animation is not
		// restarted.
		if (expanded != this.expanded) {
			Animation animation = null;
			// True only if some part of the panel is on screen; a hidden or off-screen panel is
			// made GONE at once instead of animating out.
			boolean visible = getLocalVisibleRect(new Rect());
			// Sharing the interpolator makes every child, the fade included, use the accelerate
			// interpolator set below, and setDuration on the set overrides the fade's own
			// duration.
			AnimationSet animationSet = new AnimationSet(true);

			this.expanded = expanded;
			if (this.expanded) { // Show the panel
				// Set layout params
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				// Replacing the layout params pins the panel to the bottom of a RelativeLayout
				// parent, at full width and content height.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				this.setLayoutParams(layoutParams);

				// Show
				this.setVisibility(View.VISIBLE);
				if (animate) {
					// Starts one panel height below its resting place, e.g. 120 px down for a 120
					// px panel, and slides up; a panel never laid out has height 0 and simply
					// appears.
					animation = new TranslateAnimation(0, 0, getHeight(), 0);
				}
			} else {
				if (animate && visible) {
					animation = new TranslateAnimation(0, 0, 0, getHeight());
					// Visibility is not changed while the panel slides out; setting it to GONE is
					// left to hideListener's onAnimationEnd.
					animation.setAnimationListener(hideListener);
					animationSet.addAnimation(fadeAnimation);
				} else {
					this.setVisibility(View.GONE);
				}
			}

			if (animate && animation != null) {
				animationSet.addAnimation(animation);
				animationSet.setDuration(duration);
				animationSet.setInterpolator(new AccelerateInterpolator(1.0f));
				startAnimation(animationSet);
			}
		}
	}

	/**
	 * Animation listeners
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	/**
	 * Holds the saved state of the panel
	 */
	static class SavedState extends BaseSavedState {
		int savedVisibility;

		private SavedState(Parcel in) {
			super(in);
			savedVisibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedVisibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
