package com.jallalio.musicsongplayer;

import com.jallalio.musicsongplayer.CacheItem.ItemStatus;

/**
 * The audio cache: one item per track URI, with its file in the cache directory.
 */
public interface CacheStore {
    /** The URI's item, or CacheItem.empty() when the cache does not hold it; never null. */
    CacheItem getItem(String fromUri);

    String getDirectory();

    boolean contains(String fromUri);

    /** True when the URI's item is marked as having a downloaded file. */
    boolean hasFile(String fromUri);

    ItemStatus getStatus(String fromUri);

    /** Full path of the URI's file, "" when it has none. */
    String getPath(String fromUri);

    String getFileName(String fromUri);

    /** A file name for the URI's download, the same each time for the same URI. */
    String generateFileName(String fromUri);

    /** Sets the saved playback position (ms). */
    void setProgress(String fromUri, int progress);

    void setStatusAndProgress(String fromUri, int progress, ItemStatus status);

    void setStatus(String fromUri, ItemStatus status);

    /** Sets the name of the URI's file in the cache directory. */
    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    void setListener(StatusListener listener);
}
