package com.jallalio.musicsongplayer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the bridge to the ad network, which is not rebuilt: it shows no ad. The content
 * ad space is hidden and a refresh does nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
