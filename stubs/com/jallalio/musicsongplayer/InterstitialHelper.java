package com.jallalio.musicsongplayer;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial helper, which is not rebuilt here: it never has an
 * ad, so showInterstitial runs its action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean canShow() {
        return false;
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return ActionTiming.ON_DISMISS;
    }
}
