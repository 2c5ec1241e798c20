package com.jallalio.musicsongplayer;

/**
 * A Runnable that shows the track info dialog with only the details known
 * from the item.
 */
final class Audio197214$18 implements Runnable {
    final Audio197214 activity;
    final AudioItem item;

    Audio197214$18(Audio197214 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    /**
     * Only title and description come from the item; the other fields are blanked, and the info is
     * still marked valid before showDialog(2).
     */
    @Override
    public final void run() {

        // Dismiss any progress dialog
        activity.removeDialog(3);

        Audio197214.access$5000(activity);
        Audio197214.access$5200(activity);

        // Set the track title
        activity.trackTitle = item.title;
        activity.trackNotes = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackDescription = item.description;

        Audio197214.access$4800(activity);

        // Set the info valid boolean to true
        activity.trackInfoValid = true;

        // Show the dialog
        activity.showDialog(2);

    }
}
