package com.jallalio.musicsongplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
