/*
 * A Runnable, posted to the activity's handler, that removes dialog 3 and shows a long toast
 * saying track info could not be fetched.
 */
package com.jallalio.musicsongplayer;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio197240 activity;
	
	TrackInfoFailedTask(Audio197240 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
