package com.jallalio.musicsongplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallalio.musicsongplayer.CacheItem.ItemStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI. It travels between the cache service and the saver and loader
 * as a Parcelable; they store it as JSON. Setting an item of a URI it does not hold adds one.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Stands for "no map"; AudioCacheService replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Folder of every map's files; AudioCacheService.onCreate sets it in the app's cache directory.
    static String directory = "";

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    // Not parcelled or saved: whoever holds the map sets it again.
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean hasFile(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.downloaded && item.fileName.length() > 0;
    }

    @Override
    public ItemStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        String name = getFileName(fromUri);
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    @Override
    public String generateFileName(String fromUri) {
        // The URI's MD5 makes a name that is safe on disk and the same for each download of the
        // URI; a short extension of the URI's last segment is kept.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot >= 0 && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")
                ? segment.substring(dot) : "";
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, hash)) + extension;
        }
        catch (NoSuchAlgorithmException e) {
            // Every Android version has MD5.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String fromUri, int progress, ItemStatus status) {
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, ItemStatus status) {
        item(fromUri).status = status;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).fileName = filePath != null ? filePath : "";
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    // The URI's item, added when the map does not hold it yet.
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** The items as JSON: {uri: {fileName, downloaded, status, progress}}. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        return json;
    }

    /** The map that toJson wrote; an unknown status name throws IllegalArgumentException. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject saved = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.fileName = saved.getString("fileName");
            item.downloaded = saved.getBoolean("downloaded");
            item.status = ItemStatus.valueOf(saved.getString("status"));
            item.progress = saved.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.fileName);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.fileName = in.readString();
                item.downloaded = in.readInt() != 0;
                item.status = ItemStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
