package com.jallalio.musicsongplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for the app's market pages.
 */
public final class MarketLinks {
    /** Amazon's own devices install apps from the Amazon Appstore. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon form of a Play sub-link ("details?id=pkg" gives "android?p=pkg"), or "" when it names no app. */
    public static String getAmazonId(String marketLink) {
        String prefix = "details?id=";
        return marketLink.startsWith(prefix) ? "android?p=" + marketLink.substring(prefix.length()) : "";
    }

    /** This build is published on no store besides Google Play and Amazon. */
    public static boolean isAlternateStore() {
        return false;
    }

    public static String getAlternateStoreLink(Context context, String marketLink) {
        return null;
    }

    /** Opens the store link, or the web address when no app takes it. */
    public static void open(Context context, String uri, String webUrl) {
        try {
            view(context, uri);
        }
        catch (ActivityNotFoundException e) {
            try {
                view(context, webUrl);
            }
            catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
