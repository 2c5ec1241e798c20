package com.jallalio.musicsongplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Base class for interstitial helpers, providing some common functionality */
public abstract class InterstitialHelperBase {

    private static AudioServiceReceiver audioReceiver;  // Used to receive audio service broadcasts

    static AudioItem currentItem;               // Item reported by the first Paused broadcast after awaitingCurrentItem was set
    static boolean awaitingCurrentItem;         // Set while the next Paused broadcast should update currentItem
    static boolean interstitialShown;
    static Context appContext;

    /**
     * Registers at most once; later calls do nothing until unregisterReceiver clears the field.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter stateChanged = new IntentFilter("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED");
            stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, stateChanged);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            // Unregistering a receiver this context does not hold throws IllegalArgumentException;
            // it is caught so the field is still cleared.
            try { context.unregisterReceiver(audioReceiver); } catch (IllegalArgumentException e) { new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage()); e.printStackTrace(); }
            audioReceiver = null;
        }
    }


    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Actions to take on certain audio service playstates
            if (intent != null && "com.jallalio.musicsongplayer.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.jallalio.musicsongplayer.extra.STATE");
                // The STATE extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)){
                    case Paused:
                        // Only the first Paused broadcast after the flag is set updates
                        // currentItem; later ones are ignored until it is set again.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.jallalio.musicsongplayer.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean enabled = true;

    // Hook for subclasses; does nothing by default
    protected void onShown(Activity activity) { }
    protected abstract boolean canShow();
    protected abstract boolean isReady(Activity activity);
    protected abstract boolean showAd(Activity activity);
    protected abstract int getState();


    private Runnable pendingAction;


    // Called by subclasses when the ad is dismissed
    protected final void onAdDismissed(){
        // ON_COMPLETE actions also run on dismissal, so a skipped ad still runs the action.
        if (getState() == ActionTiming.ON_DISMISS || getState() == ActionTiming.ON_COMPLETE)
            runPendingAction();
        Interstitials.onInterstitialFinished();
    }


    // Called by subclasses when the ad is completed
    protected final void onAdCompleted(){
        if (getState() == ActionTiming.ON_COMPLETE)
            runPendingAction();
        Interstitials.onInterstitialFinished();
    }


    /**
     * Clearing after the run means repeated dismiss or complete callbacks run the action at most
     * once.
     */
    private void runPendingAction(){
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }


    /** Show an interstitial and/or perform an action. If showing the interstitial fails, the action is performed
     *  right away; otherwise it runs at the point given by getState(). */
    public final boolean showInterstitial(Activity activity, Runnable action){
        // Replaces any earlier action that has not run yet.
        pendingAction = action;

        // The action has already run and been cleared here, so later callbacks find nothing
        // pending.
        if (getState() == ActionTiming.BEFORE_AD) {
            runPendingAction();
            Interstitials.onInterstitialFinished();
        }

        boolean success = showAd(activity);
        // If the ad fails to show, the action runs now whatever the timing.
        if (!success || getState() == ActionTiming.AFTER_AD_SHOWN) {
            runPendingAction();
            Interstitials.onInterstitialFinished();
        }

        return success;
    }
}
