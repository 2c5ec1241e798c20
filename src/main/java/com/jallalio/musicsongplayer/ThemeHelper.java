package com.jallalio.musicsongplayer;

import android.content.Context;

/**
 * The app's own colour and name, as the player screens show and share them.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme's primary colour, the colour of the app's bars. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name, as shared when nothing plays. The theme colour is for a styled title; the
     * shared text is plain, so it is not used.
     */
    public static String getAppTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
