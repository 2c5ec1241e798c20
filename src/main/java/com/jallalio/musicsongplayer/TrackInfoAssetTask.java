package com.jallalio.musicsongplayer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, then closes its descriptor.
 */
final class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoAssetTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        catch (RuntimeException e) {
            // An unreadable asset has no info.
            release(retriever);
            return null;
        }
        finally {
            try {
                afd.close();
            }
            catch (IOException e) {
                // Already read or never readable.
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
