/*
 * A Runnable that, when run, clears dialog 3 and the loading state on the activity, fills its
 * track-info fields from the item's title and description with blank artist, album, year and
 * Shoutcast values, then shows dialog 2.
 */
package com.jallalio.musicsongplayer;

final class Audio197239_ShowTrackInfoTask implements Runnable {
    final Audio197239 activity;
    final AudioItem item;
    
    Audio197239_ShowTrackInfoTask(Audio197239 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearLoadingState();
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
