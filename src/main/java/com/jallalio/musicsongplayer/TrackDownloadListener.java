package com.jallalio.musicsongplayer;

/**
 * Forwards expansion results for one item to the activity.
 */
final class TrackDownloadListener implements DownloadListener.ExpansionListener {
	final Audio197240 activity;
	final AudioItem item;
	
	TrackDownloadListener(Audio197240 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(DownloadResult details) {
		activity.showTrackInfo(item, details);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; every code closes the progress
		// dialog with a toast.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
		activity.handler.post(new TrackInfoFailedTask(activity));
	}
}
