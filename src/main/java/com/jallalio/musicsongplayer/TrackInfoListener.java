package com.jallalio.musicsongplayer;

/**
 * Receives the tags of a track on the main thread.
 */
interface TrackInfoListener {
    /** Called with the track's tags, or null when it has none or could not be read. */
    void onTrackInfo(TrackInfo info);
}
