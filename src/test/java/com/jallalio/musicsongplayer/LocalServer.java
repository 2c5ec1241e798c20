/*
 * Starts a JDK HttpServer on localhost:8089 in the constructor, registers a fixed-body handler for
 * each of three paths, and stops the server in close. The port is fixed, so only one instance can
 * be bound at a time, and each must be closed before the next is made.
 */
package com.jallalio.musicsongplayer;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The server on this machine that the screens' track arrays name (http://localhost:8089): a
 * podcast feed of two episodes, a live stream's status page and the stream itself.
 */
public final class LocalServer implements AutoCloseable {
    /**
     * Public so tests can match the text a screen shows from the status page; the page wraps this
     * line in bare HTML.
     */
    public static final String STATUS_LINE = "3,1,7,50,5,128,Local song, live";
    private final HttpServer server;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        serve("/podcast.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss><channel><title>Local podcast</title>"
                + "<item><title>Episode 1</title><description>The first</description>"
                + "<enclosure url=\"http://localhost:8089/episode1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Episode 2</title><description>The second</description>"
                + "<enclosure url=\"http://localhost:8089/episode2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        serve("/7.html", "text/html", "<html><body>" + STATUS_LINE + "</body></html>");
        serve("/stream", "audio/mpeg", "stream");
        server.start();
    }

    /**
     * Each request gets status 200, the given Content-Type and a Content-Length equal to the UTF-8
     * byte count. Try-with-resources then closes the body stream, which ends the exchange.
     */
    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges in progress, which frees the port at
        // once.
        server.stop(0);
    }
}
