/*
 * Callback for a finished track-info lookup: it removes dialog 3 and clears the loading state. It
 * then fills the activity's track-info fields from the item and, when present, from the returned
 * info.
 */
package com.jallalio.musicsongplayer;

/**
 * Fills the activity's track-info fields for one item and opens dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio197240 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio197240 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo info) {
		activity.removeDialog(3);
		activity.clearLoadingState();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
