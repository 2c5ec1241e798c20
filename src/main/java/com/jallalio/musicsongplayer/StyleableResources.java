package com.jallalio.musicsongplayer;

/**
 * The attribute arrays of the app's own views, one attribute each, at index 0.
 */
public final class StyleableResources {
    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
