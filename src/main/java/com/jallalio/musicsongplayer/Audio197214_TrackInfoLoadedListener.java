package com.jallalio.musicsongplayer;

/**
 * A TrackInfoListener that receives the info of a track and shows it in a
 * dialog.
 */
final class Audio197214_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio197214 activity;
    final AudioItem item;

    Audio197214_TrackInfoLoadedListener(Audio197214 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null trackInfo blanks artist, album and year, but the dialog is still shown and the info
     * still marked as showing.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dismiss the progress dialog
        activity.removeDialog(3);

        activity.clearLoadingState();

        // Set the track title
        activity.trackInfoTitle = item.title;

        // If we got track info OK, then retrieve it otherwise set everything to blank
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast block is always cleared, since it never comes from trackInfo.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        // Mark the info as showing
        activity.showingTrackInfo = true;

        // showingTrackInfo is set before showDialog(2), so the dialog shows the info.
        activity.prepareTrackInfoDialog();

        // Show the track info dialog
        activity.showDialog(2);

    }
}
