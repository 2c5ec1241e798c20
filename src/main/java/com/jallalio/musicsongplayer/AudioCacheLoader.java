package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the map that AudioCacheSaver wrote to the file FILENAME in the app's files directory, then
 * broadcasts LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        Intent done = new Intent("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map;
            try {
                byte[] saved = new AtomicFile(new File(getFilesDir(), filename)).readFully();
                map = AudioCacheMap.fromJson(new JSONObject(new String(saved, "UTF-8")));
            }
            catch (FileNotFoundException e) {
                // A cache file never saved yet loads as an empty map.
                map = new AudioCacheMap();
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                map = null;
            }
            if (map != null) {
                done.setAction("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.LOADED");
                done.putExtra("com.jallalio.musicsongplayer.extra.AUDIO_CACHE", map);
            }
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.jallalio.musicsongplayer.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
