/*
 * An ImageView that tints its drawable by setting a color filter taken from a ColorStateList for
 * the current drawable state. The tint comes from the first styleable attribute, either as a
 * resource ID resolved through AppCompatResources or as a color list read directly. setTint
 * replaces it at runtime, and drawableStateChanged reapplies it when the list is stateful.
 */
package com.jallalio.musicsongplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN is used for tints loaded from XML; setTint replaces both the list and the mode.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if(tintList != null) {
			// The fallback 0 is a fully transparent color, used when the list has no entry for the
			// current state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		try {
			// A null context skips loading, so the view starts with no tint.
			if(context != null) {
				TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableResources.Styleable.TintableImageView, defStyle, 0);
				// A resource ID is tried first so the color resource is resolved through
				// AppCompatResources. Only when the ID is 0 is the attribute read as a color list
				// directly.
				int resid = ta.getResourceId(0, 0);
				if(resid != 0) {
					tintList = AppCompatResources.getColorStateList(context, resid);
				}
				else {
					tintList = ta.getColorStateList(0);
				}
	
				ta.recycle();
	
				applyTint();
			}
		}
		catch(Resources.NotFoundException e) {
			//Ignore error, the view is shown without tint
		}
	}

	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;

		// A null tint clears the filter and leaves tintList null, so later state changes no longer
		// reapply anything.
		if(tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        //Reapply the color filter for the new drawable state
        if(tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
