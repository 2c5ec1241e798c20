package com.jallalio.musicsongplayer;

/**
 * Shows track info with only the item's title and description, with every other field blank.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio197240 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio197240 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearLoadingState();
		// The scroll position is reset before the fields are filled here, whereas
		// TrackInfoLoadedListener resets it after.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
