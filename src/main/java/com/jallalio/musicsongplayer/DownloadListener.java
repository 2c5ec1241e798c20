package com.jallalio.musicsongplayer;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port), whose body
 * is one line "current,status,peak,max,unique,bitrate,song title".
 * <p>
 * Error codes given to {@link ExpansionListener#onError}: -1 the page has no such line, -2 the
 * server answered with an HTTP error, -3 a number on the line is not a number. An unreachable
 * server gives no error. Every run that is not cancelled ends in
 * {@link ExpansionListener#onResult}, with {@link DownloadResult#empty()} when nothing was read.
 */
final class DownloadListener extends TrackInfoTask<String, DownloadResult> {
    private static final int ERROR_NO_STATUS_LINE = -1;
    private static final int ERROR_HTTP_STATUS = -2;
    private static final int ERROR_NOT_A_NUMBER = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>([^<]*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Receives the outcome of a status page look-up on the main thread.
     */
    interface ExpansionListener {
        /** The status read, or {@link DownloadResult#empty()}; always the last call. */
        void onResult(DownloadResult r);

        /**
         * The status page could not be read.
         *
         * @param html the stream address whose 7.html was bad, as given to execute (the screens
         *             keep it as their last bad 7.html and skip that stream next time)
         * @param code one of the negative error codes
         */
        void onError(String html, int code);
    }

    private final ExpansionListener listener;
    private int errorCode;
    private String errorUri;

    DownloadListener(ExpansionListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        String streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URLConnection opened = new URL(new URL(streamUri), "/7.html").openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                return DownloadResult.empty();
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the status page only to browsers; others get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return fail(streamUri, ERROR_HTTP_STATUS);
            }
            String page = read(connection);
            Matcher body = BODY.matcher(page);
            String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
            if (fields.length != 7) {
                return fail(streamUri, ERROR_NO_STATUS_LINE);
            }
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], decode(fields[6]));
        }
        catch (NumberFormatException e) {
            return fail(streamUri, ERROR_NOT_A_NUMBER);
        }
        catch (IOException | RuntimeException e) {
            // Unreachable or malformed address: nothing to read.
            return DownloadResult.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0) {
            listener.onError(errorUri, errorCode);
        }
        listener.onResult(result);
    }

    private DownloadResult fail(String streamUri, int code) {
        errorUri = streamUri;
        errorCode = code;
        return DownloadResult.empty();
    }

    /** The start of the page, in its declared charset (UTF-8 when it declares none). */
    private static String read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String type = connection.getContentType();
        Matcher charset = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE)
                .matcher(type == null ? "" : type);
        return bytes.toString(charset.find() ? charset.group(1) : "UTF-8");
    }

    /** The song title with its HTML entities (&amp;amp; and the like) decoded. */
    @SuppressWarnings("deprecation")
    private static String decode(String title) {
        return Html.fromHtml(title).toString().trim();
    }
}
