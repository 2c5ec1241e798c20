/*
 * Checks the audio cache service against a local HTTP server that serves a whole track, an HTML
 * page, a server error and a slow stream of unknown length. setUp binds the service as the screens
 * do, and its pump delivers the connection that fills the cache field, so tests can call the
 * service directly. Each test then sends intents through send, which pumps AndroidHost until the
 * app is quiet. After that it checks files on disk, item statuses and the broadcasts Robolectric
 * recorded. The request count shows whether a job reached the server at all.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import com.jallalio.musicsongplayer.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache's jobs, driven by the intents and calls the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name; send and sent join it with parts such as
     * "AudioCache.action." and "AudioCache.broadcast.".
     */
    private static final String P = "com.jallalio.musicsongplayer.";
    /**
     * The static block fills byte i with i cast to a byte, so index 300 holds 44; a copy with
     * dropped, doubled or shifted bytes fails assertArrayEquals.
     */
    private static final byte[] TRACK = new byte[50000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with the test instance, before setUp runs, so the bindService below already gets the
     * cache service's own binder.
     */
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    /**
     * Volatile because the handlers count on the server's thread while the test thread reads the
     * count.
     */
    private volatile int requests;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; uri reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, 200, "audio/mpeg", TRACK));
        // An HTML page under an .mp3 path, so only the content type can tell the service it is not
        // audio.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8",
                "<html></html>".getBytes()));
        server.createContext("/gone.mp3", exchange -> answer(exchange, 500, "audio/mpeg", new byte[1]));
        server.createContext("/slow.mp3", exchange -> {
            // Sends a long track a little at a time, until the client hangs up.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // 500 chunks of 1000 bytes, 20 ms apart, take at least ten seconds, which leaves
                // time for the cancel; once the client closes, a write throws and the handler
                // ends.
                for (int i = 0; i < 500; i++) {
                    body.write(new byte[1000]);
                    body.flush();
                    Thread.sleep(20);
                }
            }
            catch (IOException | InterruptedException e) {
                // hung up
            }
        });
        server.start();
        // Bound as the screens bind it.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceReference gives the running service itself, so tests call
                // its methods without intents.
                cache = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cache = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the bind, so cache is set before any test starts.
        host.pump();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges such as the slow one.
        server.stop(0);
    }

    private void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        // Counted before answering, so a request is counted even if the reply fails.
        requests++;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri, boolean overwrite) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Always set, so the DOWNLOADED check can see the flag come back in the broadcast.
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // Left out unless asked for, so the other calls test the default.
        if (overwrite) {
            intent.putExtra(P + "extra.OVERWRITE", true);
        }
        app.startService(intent);
        // The pump runs the start command and the job it starts, so the caller sees finished
        // state.
        host.pump();
    }

    /** The AudioCache broadcasts of this name sent so far. */
    private List<Intent> sent(String name) {
        // Broadcasts are never cleared in this class, so index 0 is the first of that name since
        // the test began.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String[] cachedFiles() {
        // File.list gives null when the directory is missing, which counts here as empty.
        String[] names = new File(cache.getDirectory()).list();
        return names != null ? names : new String[0];
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws IOException {
        String track = uri("/track.mp3");
        send("DOWNLOAD", track, false);

        String path = cache.getPath(track);
        // The cached file must sit directly in the cache directory.
        assertEquals(new File(cache.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(ItemStatus.DOWNLOADED, cache.getStatus(track));
        assertTrue(cache.getItem(track).downloaded);
        Intent done = sent("DOWNLOADED").get(0);
        assertEquals(track, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void aCachedTrackIsAlreadyInCacheUnlessOverwritten() {
        String track = uri("/track.mp3");
        send("DOWNLOAD", track, false);
        send("DOWNLOAD", track, false);

        // One request for two downloads: the second was answered from the cache, and the item is
        // READY rather than DOWNLOADED.
        assertEquals(1, requests);
        assertEquals(cache.getPath(track), sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(ItemStatus.READY, cache.getStatus(track));

        // Overwrite makes the service fetch again, which shows as a second request and a second
        // DOWNLOADED.
        send("DOWNLOAD", track, true);
        assertEquals(2, requests);
        assertEquals(2, sent("DOWNLOADED").size());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() {
        String track = uri("/track.mp3");
        send("DOWNLOAD", track, false);
        String path = cache.getPath(track);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline; the delete must still go through.
        shadowOf(network).setActiveNetworkInfo(null);

        send("DELETE", track, false);

        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(track).downloaded);
        assertEquals(ItemStatus.READY, cache.getStatus(track));
        assertEquals(path, sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() {
        String track = uri("/track.mp3");
        send("DOWNLOAD", track, false);
        String path = cache.getPath(track);
        // The delete is started directly and the service is destroyed before the pump lets it run,
        // so the file and the DELETED broadcast are checked only after it ends.
        assertTrue(cache.deleteCachedFile(track));
        cache.onDestroy();
        host.pump();
        assertFalse(new File(path).exists());
        assertEquals(path, sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cancelDownloadStopsADownloadUnderWay() {
        String track = uri("/slow.mp3");
        // A screen cancels once it hears the download has begun.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADING");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper during the pump while the download runs beside it, as
                // AndroidHost's short worker wait allows.
                cache.cancelDownload(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        send("DOWNLOAD", track, false);

        assertEquals(ItemStatus.CANCELLED, cache.getStatus(track));
        assertFalse(cache.getItem(track).downloaded);
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void aPageOrAServerErrorEndsInError() {
        // Both failures run in one test, so their ERROR broadcasts arrive in order: index 0 is the
        // page, index 1 the server error.
        for (String track : new String[] {uri("/page.mp3"), uri("/gone.mp3")}) {
            send("DOWNLOAD", track, false);

            assertEquals(ItemStatus.ERROR, cache.getStatus(track));
            assertFalse(cache.getItem(track).downloaded);
        }
        List<Intent> errors = sent("ERROR");
        assertEquals(uri("/page.mp3"), errors.get(0).getStringExtra(P + "extra.FILE"));
        // The message names the media type without its charset parameter.
        assertEquals("Unacceptable content type text/html", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("HTTP error 500", errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(0, cachedFiles().length);
    }

    @Test
    public void switchCacheSavesOneCacheFileAndLoadsAnother() {
        String track = uri("/track.mp3");
        // The name is a file under the app's files directory; each pump lets the save and load
        // finish.
        cache.switchCache("first.dat");
        host.pump();
        send("DOWNLOAD", track, false);
        String path = cache.getPath(track);

        cache.switchCache("second.dat");
        host.pump();
        // Switching away writes first.dat, and the new cache knows nothing of the track.
        assertTrue(new File(app.getFilesDir(), "first.dat").exists());
        assertFalse(cache.contains(track));

        cache.switchCache("first.dat");
        host.pump();
        assertTrue(new File(app.getFilesDir(), "second.dat").exists());
        // Switching back restores the item with its path and DOWNLOADED status.
        assertTrue(cache.getItem(track).downloaded);
        assertEquals(path, cache.getPath(track));
        assertEquals(ItemStatus.DOWNLOADED, cache.getStatus(track));
        assertEquals(2, sent("SAVED").size());
        // LOADED is never cleared, so index 2 is the third load of the test.
        assertEquals("first.dat", sent("LOADED").get(2).getStringExtra(P + "extra.FILENAME"));
    }
}
