package com.jallalio.musicsongplayer;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
final class TrackInfoFileTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoFileTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(path);
            }
        }
        catch (RuntimeException e) {
            // A missing or unreadable file has no info.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
