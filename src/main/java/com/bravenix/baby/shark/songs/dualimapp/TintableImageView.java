/*
 * An ImageView that tints its image with a color filter drawn from a ColorStateList. The list is
 * set either by the tint_color XML attribute in the constructors or by setTint at runtime. The
 * color for the current drawable state is applied with tintMode, which defaults to SRC_IN.
 * drawableStateChanged reapplies it, so a stateful list follows pressed or focused changes.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintColors;

	public TintableImageView(Context context, AttributeSet as) {
		super(context, as);
		loadTintAttributes(context, as, 0);
	}

	public TintableImageView(Context context, AttributeSet as, int defStyle) {
		super(context, as, defStyle);
		loadTintAttributes(context, as, defStyle);
	}

	private void applyTint() {
		if (tintColors != null) {
			// When no state in the list matches, color 0 is used.
			this.setColorFilter(tintColors.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	/**
	 * Retrieves the tint color attributes
	 */
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context == null) {
			return;
		}

		// A missing color resource is swallowed, leaving the view untinted.
		try {
			TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

			// Retrieve the tint color
			int colorsResource = array.getResourceId(R.styleable.TintableImageView_tint_color, 0);
			// A resource reference is resolved through AppCompatResources; an inline color value
			// has no id and is read directly instead.
			if (colorsResource != 0) {
				tintColors = AppCompatResources.getColorStateList(context, colorsResource);
			} else {
				tintColors = array.getColorStateList(R.styleable.TintableImageView_tint_color);
			}

			array.recycle();
			applyTint();
		} catch (Resources.NotFoundException ex) {
		}
	}

	/**
	 * Sets the colors to tint the image
	 */
	public final void setTint(ColorStateList tintColors, PorterDuff.Mode tintMode) {
		this.tintColors = tintColors;
		this.tintMode = tintMode;

		if (tintColors != null) {
			super.setColorFilter(tintColors.getColorForState(getDrawableState(), 0), tintMode);
			this.invalidate();
		} else {
			// A null list removes any earlier filter rather than leaving a stale tint.
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (tintColors != null && tintColors.isStateful()) {
			applyTint();
		}
	}
}
