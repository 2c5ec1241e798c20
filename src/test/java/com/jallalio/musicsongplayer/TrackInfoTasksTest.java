/*
 * Checks the tasks that look up track information and report it through callbacks.
 * `DownloadListener` reads a stream server's status page, served from a local `HttpServer`.
 * `TrackInfoFileTask` and `TrackInfoAssetTask` read tags through Robolectric's
 * `ShadowMediaMetadataRetriever`. Every callback argument is appended to `calls` in order, and
 * `host.pump` runs the tasks, so assertions compare the whole sequence. Each test starts at most
 * one server at a time, and `stopServer` stops the last one.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * `onError` adds two entries, the string and then the code, while `onResult` and the tag tasks
     * add one each.
     */
    private final List<Object> calls = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile so that closes counted on the task's thread are visible to the test thread's
     * assert.
     */
    private volatile int closedAssets;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void readsTheStatusPage() throws Exception {
        // From the assertions, the first six numbers are current listeners, status, peak, max,
        // unique and bitrate. Everything after the sixth comma is the title, with its own comma
        // kept and `&amp;` decoded.
        String uri = serve("<html><body>12,1,30,100,9,128,Tom &amp; Jerry, Live</body></html>");
        lookUp(uri);
        DownloadResult r = (DownloadResult) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals("Tom & Jerry, Live", r.getSongTitle());
        assertEquals(1, r.serverStatus);
        assertEquals(12, r.currentListeners);
        assertEquals(30, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
    }

    @Test
    public void reportsAnUnreadablePageThenEndsEmpty() throws Exception {
        String noLine = serve("<html><body>Not here</body></html>");
        // A page with no data line gives `onError` with code -1, and its first argument equals the
        // looked-up URI. Text where numbers should be gives -3. Each error is followed by an empty
        // result.
        lookUp(noLine);
        // `serve` replaces the `server` field, so the first server is stopped here or it would
        // never be stopped.
        server.stop(0);
        String notNumbers = serve("<html><body>a,1,2,3,4,5,Song</body></html>");
        lookUp(notNumbers);
        assertEquals(listOf(noLine, -1, DownloadResult.empty(), notNumbers, -3, DownloadResult.empty()),
                calls);
    }

    @Test
    public void endsEmptyWhenTheServerIsUnreachable() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a local port nothing listens on. The lookup
        // then ends with only an empty result and no `onError`.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        lookUp("http://127.0.0.1:" + port + "/stream");
        assertEquals(listOf(DownloadResult.empty()), calls);
    }

    @Test
    public void fileTaskGivesTheTagsTheRetrieverReports() {
        // Metadata is keyed by path, so the untagged path has none, and its task reports null.
        DataSource tagged = DataSource.toDataSource("/sdcard/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new TrackInfoFileTask(calls::add).execute("/sdcard/song.mp3");
        new TrackInfoFileTask(calls::add).execute("/sdcard/untagged.mp3");
        host.pump();
        assertTags("Ann", "Songs", "1999", calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void assetTaskGivesTheTagsTheRetrieverReports() throws Exception {
        AssetFileDescriptor tagged = asset();
        // The tags are registered under the asset's descriptor, start 0 and full length.
        // Unregistered album and year come back as empty strings, and the second, untagged asset
        // gives null.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        new TrackInfoAssetTask(calls::add).execute(tagged);
        new TrackInfoAssetTask(calls::add).execute(asset());
        host.pump();
        assertTags("Bo", "", "", calls.get(0));
        assertNull(calls.get(1));
        // Both tasks close their asset, whether tags were found or not.
        assertEquals(2, closedAssets);
    }

    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only `/7.html` is served, yet the lookups are given the stream URI, so
        // `DownloadListener` reaches the status page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Loopback on a port the system chose, so parallel runs do not collide.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void lookUp(String uri) {
        new DownloadListener(new DownloadListener.ExpansionListener() {
            @Override
            public void onResult(DownloadResult r) {
                calls.add(r);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html);
                calls.add(code);
            }
        }).execute(uri);
        host.pump();
    }

    /** An empty asset that counts its closing. */
    private AssetFileDescriptor asset() throws Exception {
        // An empty temporary file backs the descriptor; its length and offset are both 0.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0) {
            @Override
            public void close() throws IOException {
                // Counted before `super.close()`, so the close is recorded even when the runtime
                // throws below.
                closedAssets++;
                try {
                    super.close();
                }
                catch (RuntimeException e) {
                    // Robolectric on Java 17 cannot free the raw descriptor; the rest is closed.
                }
            }
        };
    }

    private static List<Object> listOf(Object... items) {
        return java.util.Arrays.asList(items);
    }

    private static void assertTags(String artist, String album, String year, Object info) {
        TrackInfo t = (TrackInfo) info;
        // The three fields are compared as one joined string, so a failure shows all of them at
        // once.
        assertEquals(artist + "/" + album + "/" + year, t.artist + "/" + t.album + "/" + t.year);
    }
}
