package com.jallalio.musicsongplayer;

/**
 * What the audio cache knows about one track, keyed by the track's URI.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the cached file in the cache directory, "" before one is given. */
    public String fileName = "";
    /** True while the cached file is there to play. */
    public boolean downloaded;
    public ItemStatus status = ItemStatus.NONE;
    /** Saved playback position in ms, where the track resumes. */
    public int progress;

    /** An item for a URI the cache does not hold: no file, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
