package com.jallalio.musicsongplayer;

import android.widget.Toast;

/**
 * A Runnable that is run when the track info could not be got
 */
final class Audio197214_TrackInfoFailedTask implements Runnable {
    final Audio197214 activity;

    Audio197214_TrackInfoFailedTask(Audio197214 activity) {
        this.activity = activity;
    }

    /**
     * Leaves the track fields and showingTrackInfo unchanged; it only removes dialog 3 and shows a
     * toast.
     */
    @Override
    public final void run() {

        // Dismiss any progress dialog
        activity.removeDialog(3);

        // Show toast
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }
}
