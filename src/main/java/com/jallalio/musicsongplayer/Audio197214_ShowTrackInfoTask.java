package com.jallalio.musicsongplayer;

/**
 * A Runnable that shows the track info dialog with only the details known
 * from the item.
 */
final class Audio197214_ShowTrackInfoTask implements Runnable {
    final Audio197214 activity;
    final AudioItem item;

    Audio197214_ShowTrackInfoTask(Audio197214 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Only title and description come from the item; the other fields are blanked, and the info is
     * still marked as showing before showDialog(2).
     */
    @Override
    public final void run() {

        // Dismiss any progress dialog
        activity.removeDialog(3);

        activity.clearLoadingState();
        activity.prepareTrackInfoDialog();

        // Set the track title
        activity.trackInfoTitle = item.title;
        activity.trackInfoShoutcast = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        // Mark the info as showing
        activity.showingTrackInfo = true;

        // Show the dialog
        activity.showDialog(2);

    }
}
