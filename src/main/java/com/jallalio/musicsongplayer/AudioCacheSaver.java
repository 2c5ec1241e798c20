package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Saves the AUDIO_CACHE map as JSON to the file FILENAME in the app's files directory, then
 * broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.jallalio.musicsongplayer.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && map != null) {
            // AtomicFile keeps the file saved before whole if this write fails half-way.
            AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(map.toJson().toString().getBytes(Charset.forName("UTF-8")));
                file.finishWrite(out);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
        Intent done = new Intent("com.jallalio.musicsongplayer.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.jallalio.musicsongplayer.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
