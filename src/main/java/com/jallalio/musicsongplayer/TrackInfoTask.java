package com.jallalio.musicsongplayer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A background look-up of a track's info; the screens keep the running one so they can cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set, then releases it.
     * Gives null when the track has none of those tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(orBlank(artist), orBlank(album), orBlank(year));
        }
        finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }

    private static String orBlank(String s) {
        return s == null ? "" : s;
    }
}
