package com.jallalio.musicsongplayer;

import android.content.Context;
import android.content.Intent;

/**
 * Coordinates the interstitials with playback: while one is shown, the track it paused is kept in
 * InterstitialHelperBase.currentItem, and playback resumes when it is over.
 */
final class Interstitials {

    /** Ends the interstitial that is shown; later calls for the same one do nothing. */
    static void onInterstitialFinished() {
        if (!InterstitialHelperBase.interstitialShown) {
            return;
        }
        InterstitialHelperBase.interstitialShown = false;
        InterstitialHelperBase.awaitingCurrentItem = false;
        Context context = InterstitialHelperBase.appContext;
        if (context != null) {
            InterstitialHelperBase.unregisterReceiver(context);
            // A track paused for the ad plays on.
            if (InterstitialHelperBase.currentItem != null) {
                context.startService(new Intent("com.jallalio.musicsongplayer.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class));
            }
        }
        InterstitialHelperBase.currentItem = null;
    }
}
