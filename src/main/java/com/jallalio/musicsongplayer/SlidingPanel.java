/*
 * A LinearLayout that reads an optional duration from its styled attributes, falling back to 300,
 * and loads the fade animation once at construction. It also defines a parcelable saved state
 * holding a single int, and a listener that hides the panel when an animation using it ends.
 */
package com.jallalio.musicsongplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean shown = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attr) {
		super(context, attr);
		TypedArray ta = context.obtainStyledAttributes(attr, StyleableResources.Styleable.SlidingPanel, 0, 0);
		
		// Index 0 is the first attribute of the SlidingPanel styleable array, and 300 is used when
		// the layout leaves it unset.
		duration = ta.getInt(0, 300);

		// Recycling returns the array to its pool, so every read has to happen before this call.
		ta.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The constructor must read fields in the same order writeToParcel writes them: the superclass
	 * state first, then value.
	 */
	static class SavedState extends BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}
		
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		// GONE takes the panel out of layout, not just out of sight.
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};

}
