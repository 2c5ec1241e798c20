package com.jallalio.musicsongplayer;

/**
 * A TrackInfoListener that receives the info of a track and shows it in a
 * dialog.
 */
final class Audio197214$17 implements TrackInfoListener {
    final Audio197214 activity;
    final AudioItem item;

    Audio197214$17(Audio197214 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    /**
     * A null trackInfo blanks artist, album and genre, but the dialog is still shown and the info
     * still marked valid.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dismiss the progress dialog
        activity.removeDialog(3);

        Audio197214.access$5000(activity);

        // Set the track title
        activity.trackTitle = item.title;

        // If we got track info OK, then retrieve it otherwise set everything to blank
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // Notes are always cleared, since they never come from trackInfo.
        activity.trackNotes = "";
        activity.trackDescription = item.description;

        Audio197214.access$4800(activity);

        // Set the info valid boolean to true
        activity.trackInfoValid = true;

        // trackInfoValid is set before showDialog(2), so the dialog sees valid info.
        Audio197214.access$5200(activity);

        // Show the track info dialog
        activity.showDialog(2);

    }
}
