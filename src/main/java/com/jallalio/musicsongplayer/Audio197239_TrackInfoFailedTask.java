/*
 * Runs on the activity's handler when fetching track info fails, and leaves the track fields and
 * showingTrackInfo as they were.
 */
package com.jallalio.musicsongplayer;

import android.widget.Toast;

final class Audio197239_TrackInfoFailedTask implements Runnable {
    final Audio197239 activity;
    
    Audio197239_TrackInfoFailedTask(Audio197239 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3, then reports the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
