/*
 * Tests InterstitialHelperBase through a stub subclass whose ad either shows or not, and which
 * picks the ActionTiming point at which the caller's action runs. Each test counts runs of one
 * shared action to check that it runs exactly once and at the right moment: before showAd, after
 * it, on dismiss or on completion. The last two tests set the base class's static fields directly.
 * They check that the end of an ad resumes paused playback, and when a paused-state broadcast
 * records the current item.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int runs;
    /**
     * Every test passes this action, so runs counts how often the helper ran it over the whole
     * test.
     */
    private final Runnable action = () -> runs++;

    /** An ad network that shows its ad, or not, with the given timing. */
    private static class Ad extends InterstitialHelperBase {
        final int timing;
        final boolean shows;
        int runsWhenShown = -1;
        /**
         * A hook run inside showAd before it reports the result; tests set it to read runs at the
         * moment the ad is shown.
         */
        Runnable beforeShow = () -> { };

        Ad(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override protected boolean canShow() { return shows; }
        @Override protected boolean isReady(Activity activity) { return shows; }
        @Override protected int getState() { return timing; }
        @Override protected boolean showAd(Activity activity) {
            beforeShow.run();
            return shows;
        }
        void dismiss() { onAdDismissed(); }
        void complete() { onAdCompleted(); }
    }

    @Test
    public void withoutAnAdTheActionRunsAtOnceAndOnceOnly() {
        assertFalse(new InterstitialHelper().showInterstitial(activity, action));
        assertEquals(1, runs);
        // The assertion relies on BEFORE_AD being 0 and on the timings being consecutive. runs
        // starts at 1, so after the step for timing 0 it is 2, and each later step adds one,
        // matching timing + 2. The extra dismiss and complete calls must not run the action again.
        for (int timing = ActionTiming.BEFORE_AD; timing <= ActionTiming.ON_COMPLETE; timing++) {
            Ad ad = new Ad(timing, false);
            ad.showInterstitial(activity, action);
            ad.dismiss();
            ad.complete();
            assertEquals(timing + 2, runs);
        }
    }

    @Test
    public void eachTimingRunsTheActionAtItsPointOnce() {
        int[] before = new int[1];
        Ad beforeAd = new Ad(ActionTiming.BEFORE_AD, true);
        // before[0] captures runs inside showAd, so 1 here means the action already ran before the
        // ad was shown.
        beforeAd.beforeShow = () -> before[0] = runs;
        beforeAd.showInterstitial(activity, action);
        assertEquals(1, before[0]);

        Ad afterShown = new Ad(ActionTiming.AFTER_AD_SHOWN, true);
        // Still 1 at show time, then 2 afterwards: this timing runs the action only after showAd.
        afterShown.beforeShow = () -> before[0] = runs;
        afterShown.showInterstitial(activity, action);
        assertEquals(1, before[0]);
        assertEquals(2, runs);

        Ad onDismiss = new Ad(ActionTiming.ON_DISMISS, true);
        onDismiss.showInterstitial(activity, action);
        // Completion must not trigger an ON_DISMISS action, and the second dismiss must not run it
        // again.
        onDismiss.complete();
        assertEquals(2, runs);
        onDismiss.dismiss();
        onDismiss.dismiss();
        assertEquals(3, runs);

        Ad onComplete = new Ad(ActionTiming.ON_COMPLETE, true);
        onComplete.showInterstitial(activity, action);
        assertEquals(3, runs);
        // The mirror of the previous case: completion runs the action, and a later dismiss does
        // not.
        onComplete.complete();
        onComplete.dismiss();
        assertEquals(4, runs);
    }

    @Test
    public void theEndOfAnAdResumesThePausedTrackOnce() {
        // These statics describe an ad shown over paused playback with a known item. The two
        // dismissals must start the service only once and clear currentItem.
        InterstitialHelperBase.interstitialShown = true;
        InterstitialHelperBase.appContext = app;
        InterstitialHelperBase.currentItem = new AudioItem("tone_1.wav", "A tone", null, AudioItem.TrackType.ASSET);
        Ad ad = new Ad(ActionTiming.ON_DISMISS, true);
        ad.showInterstitial(activity, action);
        ad.dismiss();
        ad.dismiss();
        // Robolectric keeps started services in a queue, so the null that follows proves there was
        // no second start.
        assertEquals("com.jallalio.musicsongplayer.audio.action.PLAY_IF_PAUSED", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(InterstitialHelperBase.currentItem);
    }

    @Test
    public void thePausedItemIsRecordedOnlyWhileAwaited() {
        AudioItem item = new AudioItem("tone_2.wav", "B tone", null, AudioItem.TrackType.ASSET);
        Intent paused = new Intent("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallalio.musicsongplayer.extra.STATE", AudioService.PlaybackState.Paused.name())
                .putExtra("com.jallalio.musicsongplayer.extra.CURRENT_ITEM", item);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.registerReceiver(app);
        // Idling the main looper delivers the broadcast; with awaitingCurrentItem false, the
        // paused item is ignored.
        app.sendBroadcast(paused);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(InterstitialHelperBase.currentItem);

        // Once the flag is set, the next paused broadcast stores its item and resets the flag, so
        // only one item is taken per wait.
        InterstitialHelperBase.awaitingCurrentItem = true;
        app.sendBroadcast(paused);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(item.isSameAs(InterstitialHelperBase.currentItem));
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);

        InterstitialHelperBase.unregisterReceiver(activity);
        InterstitialHelperBase.unregisterReceiver(app);
    }
}
