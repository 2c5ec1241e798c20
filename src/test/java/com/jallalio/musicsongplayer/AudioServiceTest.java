/*
 * Tests the playback service by binding it through AndroidHost with the start action, handing it
 * the four-track playlist built from screen 203's resource arrays and sending play, pause, stop,
 * skip and rewind intents. Each send pumps the host, so the recorded broadcasts reflect the
 * finished command. sent reads one extra from every recorded broadcast of an action, and forget
 * clears the record, so a test sees only what happened since its last forget. host.pass advances
 * the main looper's clock, which drives the position broadcasts and the end of each 30-second
 * track.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player, bound and commanded as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.jallalio.musicsongplayer.";
    /**
     * The source of the fourth track, Local radio, as the failing-play test shows; tests make
     * ShadowMediaPlayer throw for it.
     */
    static final String STREAM = "http://localhost:8089/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private Playlist playlist;
    private AudioService service;

    /** Screen 203's four tracks: A, B and C tone (assets) and Local radio (a live stream). */
    static Playlist playlist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio197203/playlist";
        // The class named here becomes the target of the notification's content intent, as checked
        // in the first test.
        expander.className = P + "Audio197203";
        return expander.addTracks(context, R.array.Audio197203_track_files, R.array.Audio197203_track_titles,
                R.array.Audio197203_track_descriptions, R.array.Audio197203_track_types).build();
    }

    /** Binds a service with the START action, as the screens do, and returns it. */
    static <T extends AudioService> T bind(AndroidHost host, Class<T> cls) {
        List<T> bound = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Player type 0 is echoed in each STATE_CHANGED broadcast.
        app.bindService(new Intent(P + "audio.action.START", null, app, cls).putExtra(P + "extra.PLAYER_TYPE", 0),
                new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The connection arrives during the pump below; if it never did,
                        // bound.get(0) throws.
                        bound.add(cls.cast(((LocalBinder<?>) binder).serviceReference.get()));
                    }
                    @Override public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE);
        host.pump();
        return bound.get(0);
    }

    /** The values of one extra of the broadcasts sent with the action, in order, then forgets them. */
    static List<Object> sent(String broadcast, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                // Every broadcast of the action must carry the default category, or the receivers'
                // filters would not match it.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                // With no extra named, null is added per broadcast, so the list size counts the
                // broadcasts, as for TRACK_CHANGED.
                values.add(extra == null ? null : intent.getExtras().get(P + "extra." + extra));
            }
        }
        return values;
    }

    static void forget() {
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    @Before
    public void handPlaylist() {
        playlist = playlist(app);
        service = bind(host, AudioService.class);
        service.setPlaylist(playlist);
        // Set before any command, so each play starts at the track's beginning.
        service.startPosition = 0;
        service.setAutoResume(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, service.getClass());
        // A negative index leaves TRACK_INDEX out, for commands that act on the current track.
        app.startService(trackIndex < 0 ? intent : intent.putExtra(P + "extra.TRACK_INDEX", trackIndex));
        host.pump();
    }

    private List<Object> states() {
        return sent("STATE_CHANGED", "STATE");
    }

    @Test
    public void playsATrackOfTheHandedPlaylist() {
        send("PLAY", 1);
        // No forget came before, so these are all the states since binding.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList(0, 0), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals("B tone", ((AudioItem) sent("STATE_CHANGED", "CURRENT_ITEM").get(1)).title);
        assertEquals(Arrays.asList("B tone"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("B tone", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(P + "Audio197203", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The shadow player advances with the looper clock, so three seconds give broadcasts at
        // 1000, 2000 and 3000.
        host.pass(3000);
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(Arrays.asList(1000, 2000, 3000), sent("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void pausesAndPlaysAgain() {
        send("PLAY", 0);
        host.pass(2000);
        forget();
        send("PAUSE", -1);
        // Five paused seconds leave the position at 2000; one more playing second brings it to
        // 3000.
        host.pass(5000);
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(2000, service.getCurrentPosition());
        send("PLAY", 0);
        host.pass(1000);
        // Resuming the same track goes straight back to Playing, with no Preparing.
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void stops() {
        send("PLAY", 0);
        forget();
        send("STOP", -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(Arrays.asList(""), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // After a stop the position reads -1 and the notification is gone.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void skipsRewindsAndFollowsTheRepeatModeAtTheEndOfATrack() {
        send("PLAY", 0);
        send("SKIP", -1);
        assertEquals("B tone", service.getNowPlayingText());
        send("REWIND", -1);
        // With repeat OFF there is nothing before the first track, so the second rewind keeps A
        // tone.
        send("REWIND", -1); // repeat OFF: nothing before the first track
        assertEquals("A tone", service.getCurrentItem().title);
        // Each case is mode, track played and the index expected once it ends, or -1 for a stop:
        // OFF after the last track stops, ONE_TRACK replays track 1, ALL_TRACKS wraps from 3 to 0.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, 1, 2}, {Playlist.RepeatMode.OFF, 3, -1},
            {Playlist.RepeatMode.ONE_TRACK, 1, 1}, {Playlist.RepeatMode.ALL_TRACKS, 3, 0}};
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send("PLAY", (Integer) c[1]);
            forget();
            // TRACK_LENGTH_MS is the length AndroidHost gives every source, so this runs the track
            // to its end.
            host.pass(AndroidHost.TRACK_LENGTH_MS);
            String at = c[0] + " after track " + c[1];
            if ((Integer) c[2] < 0) {
                assertEquals(at, Arrays.asList("Stopped"), states());
            } else {
                assertEquals(at, Arrays.asList("Preparing", "Playing"), states());
                assertEquals(at, playlist.getItem((Integer) c[2]), service.getCurrentItem());
                assertEquals(at, (int) c[2], playlist.getCurrentIndex());
            }
        }
    }

    @Test
    public void seeksAndBroadcastsThePosition() {
        send("PLAY", 2);
        forget();
        service.seekTo(10000);
        host.pass(1000);
        // The seek is broadcast at once as 10000, then one second of play adds 11000.
        assertEquals(Arrays.asList(10000, 11000), sent("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void broadcastsAnErrorForATrackThatFailsToPlay() {
        // The shadow player throws when given this source, so the service goes straight to Stopped
        // and names the track in its error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        send("PLAY", 3);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(Arrays.asList("Unable to play Local radio"), sent("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playsATrackTheCacheDownloadedWithAutoplayFromItsFile() {
        // The stream is made to fail, so playing at all shows the service used the downloaded
        // file's path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("not the file"));
        Intent downloaded = new Intent(P + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", STREAM).putExtra(P + "extra.TO_PATH", "/cache/radio.mp3");
        // Without autoplay the download only records the file, and the service stays stopped.
        app.sendBroadcast(downloaded.putExtra(P + "extra.AUTOPLAY", false));
        host.pump();
        assertTrue(service.isStopped());
        // putExtra replaces AUTOPLAY on the same intent, so this second broadcast differs only in
        // that flag.
        app.sendBroadcast(downloaded.putExtra(P + "extra.AUTOPLAY", true));
        host.pump();
        assertEquals("Local radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Played from the file, not streamed.
        assertEquals(false, service.isStreaming());
    }
}
