/*
 * A download listener tied to one activity and item. A result is passed to activity.showTrackInfo,
 * while an error may store the html on the activity and then posts an
 * Audio197239_TrackInfoFailedTask.
 */
package com.jallalio.musicsongplayer;

final class Audio197239_TrackDownloadListener implements DownloadListener.ExpansionListener {
    final Audio197239 activity;
    final AudioItem item;
    
    Audio197239_TrackDownloadListener(Audio197239 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        activity.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Codes -3 and -1 both keep the html; every code then closes dialog 3 with a toast.
        switch (code) {
            case -3:
                activity.lastBadHtml = html;
                break;
            case -1:
                activity.lastBadHtml = html;
                break;
        }
        // Posting through the activity's handler runs the failure task on that handler's thread
        // instead of the caller's.
        activity.handler.post(new Audio197239_TrackInfoFailedTask(activity));
    }
}
