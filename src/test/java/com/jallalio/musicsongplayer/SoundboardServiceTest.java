/*
 * Drives SoundboardService through the helpers shared with AudioServiceTest. Before each test the
 * service is bound through the host and handed the shared playlist, and that must happen before
 * any action is sent. `send` starts the service with a soundboard action and pumps the host.
 * `assertPlaying` proves that playback really advances on the host's clock. The tests show that
 * the soundboard restarts a sound that is played again, stops at the end of a sound without moving
 * on, and wraps around when skipping and rewinding.
 */
package com.jallalio.musicsongplayer;

import static com.jallalio.musicsongplayer.AudioServiceTest.P;
import static com.jallalio.musicsongplayer.AudioServiceTest.forget;
import static com.jallalio.musicsongplayer.AudioServiceTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The soundboard's player, bound and sent its own actions. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private SoundboardService service;

    @Before
    public void handPlaylist() {
        // The playlist is set right after binding, so every action below has tracks to index.
        service = AudioServiceTest.bind(host, SoundboardService.class);
        service.setPlaylist(AudioServiceTest.playlist(app));
    }

    private void send(String action, Intent extras) {
        // `new Intent(extras)` copies the extras. The action and target class are then set on that
        // copy.
        app.startService(new Intent(extras).setAction(P + "soundboard.action." + action).setClass(app, SoundboardService.class));
        host.pump();
    }

    private Intent track(int index) {
        return new Intent().putExtra(P + "extra.TRACK_INDEX", index);
    }

    /**
     * After 1,000 ms of host time the position must be exactly 1,000 ms further on, which a paused
     * or stalled player would fail.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, service.getNowPlayingText());
        int position = service.getCurrentPosition();
        host.pass(1000);
        assertEquals(position + 1000, service.getCurrentPosition());
    }

    @Test
    public void playsASoundAndRestartsItWhenPlayedAgain() {
        send("PLAY", track(0));
        assertPlaying("A tone");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("A tone (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After 5 s of play, PLAY on the same index restarts the sound at position 0 instead of
        // continuing.
        host.pass(5000);
        send("PLAY", track(0));
        assertEquals(0, service.getCurrentPosition());
        assertPlaying("A tone");
        forget();
        host.pass(AndroidHost.TRACK_LENGTH_MS);
        // After the whole track length passes, Stopped is the only state change recorded, so the
        // soundboard does not advance to the next sound.
        assertEquals("a sound ends without moving on", Arrays.asList("Stopped"), sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void followsItsActions() {
        send("PLAY", track(1));
        send("PAUSE", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED", new Intent());
        assertPlaying("B tone");
        send("PAUSE_IF_PLAYING", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED", new Intent());
        // The resumed B tone skips to C tone. Three rewinds then move C to B to A, and then wrap
        // to Local radio.
        send("SKIP", new Intent());
        assertPlaying("C tone");
        send("REWIND", new Intent());
        send("REWIND", new Intent());
        send("REWIND", new Intent());
        assertPlaying("Local radio"); // the soundboard wraps around
        // SKIP from Local radio gives A tone, so Local radio is the last item and skipping also
        // wraps.
        send("SKIP", new Intent());
        assertPlaying("A tone");
        // The URL action plays the intent's data URI, and the now-playing text is that URI itself.
        send("URL", new Intent().setData(Uri.parse("http://localhost:8089/sound.mp3")));
        assertPlaying("http://localhost:8089/sound.mp3");
        send("STOP", new Intent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping also removes the service's notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }
}
