package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It sends ACCEPT_HEADER as the
 * Accept header and refuses HTTP error statuses and the UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING, then DOWNLOADED (with AUTOPLAY as it came), CANCELLED or ERROR (with
 * ERROR_MESSAGE). The CANCEL action stops the download of its FROM_URI. A file already at TO_PATH
 * is kept unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.jallalio.musicsongplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.jallalio.musicsongplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.jallalio.musicsongplayer.extra.";
    private static final int TIMEOUT_MS = 30000;

    // URIs whose CANCEL has come. Intents are handled one at a time, so onStartCommand records a
    // CANCEL here, where the download under way sees it.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // The download it named is over by now.
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        Intent downloading = broadcast("DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(downloading);

        boolean cancel = cancelled.remove(fromUri);
        String error = null;
        HttpURLConnection connection = null;
        // The data goes to a side file first, so a file at TO_PATH is always whole.
        File part = new File(toPath + ".part");
        try {
            File target = new File(toPath);
            if (!cancel && (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false))) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                type = type == null ? "" : type.split(";")[0].trim();
                if (code / 100 != 2) {
                    error = "HTTP error " + code;
                } else if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                    error = "Unacceptable content type " + type;
                } else {
                    cancel = !copy(connection.getInputStream(), part, fromUri);
                    if (!cancel && !part.renameTo(target)) {
                        error = "Unable to write " + toPath;
                    }
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // Also a URI that is not HTTP (ClassCastException) or missing.
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // What is left of a download that failed or was cancelled.
            part.delete();
        }

        Intent result = broadcast(cancel ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED", fromUri);
        if (!cancel && error != null) {
            result.putExtra(EXTRA + "ERROR_MESSAGE", error);
        } else if (!cancel) {
            result.putExtra(EXTRA + "TO_PATH", toPath);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
        sendBroadcast(result);
    }

    private static boolean isUnacceptable(String type, ArrayList<String> unacceptable) {
        if (unacceptable != null) {
            for (String refused : unacceptable) {
                if (refused.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Copies to the end, or until a CANCEL of fromUri comes; false when cancelled.
    private boolean copy(InputStream in, File part, String fromUri) throws IOException {
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) >= 0; ) {
                if (cancelled.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            return true;
        }
        finally {
            out.close();
            in.close();
        }
    }

    private static Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }
}
