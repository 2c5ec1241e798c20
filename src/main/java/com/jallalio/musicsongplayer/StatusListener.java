package com.jallalio.musicsongplayer;

/**
 * Told of each status set on a cache item; file is the item's URI.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.ItemStatus status);
}
