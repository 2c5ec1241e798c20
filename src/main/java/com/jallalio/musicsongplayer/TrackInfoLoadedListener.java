package com.jallalio.musicsongplayer;

/**
 * Fills the shell's track-info fields for one item and opens dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio197240 s;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio197240 shell, AudioItem audioItem) {
		s = shell;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo info) {
		s.removeDialog(3);
		s.clearLoadingState();
		s.trackInfoTitle = item.title;
		// With null info, artist, album and year are blanked so values from an earlier track do
		// not remain.
		if (info != null) {
			s.trackInfoArtist = info.artist;
			s.trackInfoAlbum = info.album;
			s.trackInfoYear = info.year;
		}
		else {
			s.trackInfoArtist = "";
			s.trackInfoAlbum = "";
			s.trackInfoYear = "";
		}
		s.trackInfoShoutcast = "";
		s.trackInfoDescription = item.description;
		s.updateTrackInfoViews();
		s.showingTrackInfo = true;
		s.prepareTrackInfoDialog();
		s.showDialog(2);
	}
}
