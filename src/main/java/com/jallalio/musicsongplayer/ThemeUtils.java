package com.jallalio.musicsongplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (a style, say) that a theme attribute names; 0 when the theme sets none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context seen through a theme, e.g. the toolbar's theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary (dimmer) text colour, or fallbackColor when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour a theme attribute names; 0 (transparent) when the theme sets none. */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A colour state list gives its default colour.
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
