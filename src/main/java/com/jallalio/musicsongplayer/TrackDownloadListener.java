package com.jallalio.musicsongplayer;

/**
 * Forwards expansion results for one item to the shell.
 */
final class TrackDownloadListener implements DownloadListener.ExpansionListener {
	final Audio197240 s;
	final AudioItem item;
	
	TrackDownloadListener(Audio197240 shell, AudioItem audioItem) {
		s = shell;
		item = audioItem;
	}
	
	@Override
	public final void onResult(DownloadResult details) {
		s.showTrackInfo(item, details);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; every code closes the progress
		// dialog with a toast.
		switch (errorCode) {
		case -3:
		case -1:
			s.lastBadHtml = html;
			break;
		default:
			break;
		}
		s.handler.post(new TrackInfoFailedTask(s));
	}
}
