/*
 * Checks where Market134536.runIntent sends the user. When an activity handles market: links, it
 * goes to this package's market: details URI; when only an http handler exists, it goes to the
 * Play Store web URL.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market134536Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheStorePageWhenAStoreTakesIt() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("store.app", "store.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no registered activity resolves, instead of recording it. That is what makes a
        // missing store observable.
        shadowOf(app).checkActivities(true);

        new Market134536().runIntent(app);
        assertEquals("market://details?id=com.jallalio.musicsongplayer",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void fallsBackToTheWebPageWithoutAStore() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName browser = new ComponentName("browser.app", "browser.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(app).checkActivities(true);

        // Here only http resolves, so the market intent fails and the recorded start is the web
        // URL.
        new Market134536().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.jallalio.musicsongplayer",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
