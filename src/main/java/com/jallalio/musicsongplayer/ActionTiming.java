package com.jallalio.musicsongplayer;

/**
 * When an interstitial helper runs the action it was given, as its getState() says.
 */
final class ActionTiming {
    /** Before the ad is shown. */
    static final int BEFORE_AD = 0;
    /** Right after the ad is shown. */
    static final int AFTER_AD_SHOWN = 1;
    /** When the ad is dismissed. */
    static final int ON_DISMISS = 2;
    /** When the ad is completed, or dismissed before that. */
    static final int ON_COMPLETE = 3;
}
