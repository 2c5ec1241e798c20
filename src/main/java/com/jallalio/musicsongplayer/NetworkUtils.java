package com.jallalio.musicsongplayer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the app's services and screens.
 */
public final class NetworkUtils {
    // The application context, which the checks need; AudioCacheService.onCreate sets it.
    private static Context context;

    static void setContext(Context anyContext) {
        context = anyContext.getApplicationContext();
    }

    /** True when the active network is connected; false before a context is set. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi one; false before a context is set. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is deprecated from API 29 on but answers on every version from 16.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
