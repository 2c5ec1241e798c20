package com.jallalio.musicsongplayer;

/**
 * Shows track info with only the item's title and description, with every other field blank.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio197240 s;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio197240 shell, AudioItem audioItem) {
		s = shell;
		item = audioItem;
	}

	@Override
	public final void run() {
		s.removeDialog(3);
		s.clearLoadingState();
		// Flags are reset before the fields are filled here, whereas TrackInfoLoadedListener
		// resets them after.
		s.prepareTrackInfoDialog();
		s.trackInfoTitle = item.title;
		s.trackInfoArtist = "";
		s.trackInfoAlbum = "";
		s.trackInfoYear = "";
		s.trackInfoShoutcast = "";
		s.trackInfoDescription = item.description;
		s.updateTrackInfoViews();
		s.showingTrackInfo = true;
		s.showDialog(2);
	}
}
