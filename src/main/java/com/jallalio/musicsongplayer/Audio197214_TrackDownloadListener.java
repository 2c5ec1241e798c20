package com.jallalio.musicsongplayer;

/**
 * Listens for the results and errors of downloading the data of a track.
 */
final class Audio197214_TrackDownloadListener implements DownloadListener.ExpansionListener {
    final Audio197214 activity;
    final AudioItem item;

    Audio197214_TrackDownloadListener(Audio197214 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Method called when a download result arrives
     *
     * @param result the download result
     */
    @Override
    public final void onResult(DownloadResult result) {
        // Result handling is left to the activity along with the item this listener was made for.
        activity.showTrackInfo(item, result);
    }

    /**
     * Method called when there is a download error
     *
     * @param filename the filename that caused the error
     * @param error    the error type
     */
    @Override
    public final void onError(String filename, int error) {
        // Only codes -3 and -1 record the filename on the activity; every code then closes the
        // progress dialog with a toast (Audio197214_TrackInfoFailedTask).
        switch (error) {
            case -3:
            case -1:
                // Remember the file that failed
                activity.lastBadHtml = filename;
                break;
            default:
                break;
        }
        activity.handler.post(new Audio197214_TrackInfoFailedTask(activity));
    }
}
