/*
 * Shows track info for one item on the activity: clears dialog 3 and the loading state, takes
 * title and description from the item and artist, album and year from info, blanks those three
 * when info is null, then shows dialog 2.
 */
package com.jallalio.musicsongplayer;

final class Audio197239_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio197239 activity;
    final AudioItem item;
    
    Audio197239_TrackInfoLoadedListener(Audio197239 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.clearLoadingState();
        activity.trackInfoTitle = item.title;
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
        // The Shoutcast field is blanked whatever info holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
