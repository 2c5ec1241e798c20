/*
 * Holds an ordered list of AudioItem tracks with a selected index, and moves that selection under
 * the repeat and shuffle modes. PlaylistExpander fills its inherited items from a screen's
 * parallel string arrays, fetching podcast feeds over HTTP, and build() copies it into a plain
 * Playlist, shuffling the copy in SHUFFLE mode. PlaylistFileStore writes a playlist's id, class
 * name, selected index and tracks as JSON to an app-private file. Its load() reads that JSON back
 * and toPlaylist() turns it into a Playlist, so load has to succeed before toPlaylist is called.
 * The expander and the store keep volatile state fields so another thread can poll their progress
 * or cancel them.
 */
package com.jallalio.musicsongplayer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen, the one selected, and how the player moves through them.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";

    /** "folder/name": the part before the slash is the asset folder of the tracks. */
    public String id;
    /**
     * Derived from id in the copy constructor: the text before the first slash, or null.
     */
    public String folder;
    /** The screen that owns the playlist. */
    public String className;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata the managers carry over from the playlist they expand.
    public String name, title, description, author, version, requiredEntries, resource, caption,
            type, location, creator, image, extra;
    public long lastModified;

    /**
     * Protected so the nested PlaylistExpander can fill it directly; insertion order is the play
     * order unless shuffled.
     */
    protected final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected; setCurrentIndex stores any value unchecked, so readers go
     * through getItem and isValidIndex, which give null or false for an index out of range.
     */
    private int currentIndex = -1;

    /**
     * Package-private: code outside the package gets playlists from PlaylistExpander.build or
     * PlaylistFileStore.toPlaylist.
     */
    Playlist() {
    }

    /**
     * Copies the metadata, modes and track list but not currentIndex or playbackState, so the copy
     * starts with no selection (-1) and Stopped.
     */
    private Playlist(Playlist source) {
        id = source.id;
        // For id "podcasts/news" this gives "podcasts"; an id with no slash, or one starting with
        // a slash (indexOf is 0), gives null.
        folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
        className = source.className;
        this.source = source.source;
        repeatMode = source.repeatMode;
        playlistMode = source.playlistMode;
        name = source.name;
        title = source.title;
        description = source.description;
        author = source.author;
        version = source.version;
        requiredEntries = source.requiredEntries;
        resource = source.resource;
        caption = source.caption;
        type = source.type;
        location = source.location;
        creator = source.creator;
        image = source.image;
        extra = source.extra;
        lastModified = source.lastModified;
        // The list itself is new, so later shuffling or adding leaves the source's items alone;
        // the AudioItem objects are shared.
        items.addAll(source.items);
        // With no selection yet, shuffle() only reorders the tracks.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Whether the track arrays name an entry, a podcast feed, that only the manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Walks only as far as the shorter array; a podcast type with an empty file entry does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static void logState() {
        Log.d(TAG, "Comparing with the service's playlist");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes the index as given, in range or not.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with AudioItem.isSameAs rather than equals and returns the first match, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tracks with a null uri never match, so indexOfUri(null) returns -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of a track, ONE_TRACK plays it again; past the last
     * track the playlist starts over unless repeat is OFF.
     *
     * @return false when there is no next track
     */
    public boolean next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an end-of-track move repeats the track: with ONE_TRACK and a selection the index
        // stays put and true tells the caller to play it again, while a MANUAL next still
        // advances.
        if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 tracks, index 1 goes to 2; from index 2, ALL_TRACKS or ONE_TRACK wraps to 0,
        // while OFF returns false and leaves the index at 2. From -1 the first call selects 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track; before the first one it wraps to the last unless repeat is OFF.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        // With no selection (-1) and repeat on, this jumps to the last track; at 0 with repeat OFF
        // the index stays 0 and false is returned.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Puts the tracks in a random order; the selection stays on the same track. */
    public void shuffle() {
        // Collections.shuffle moves the selected object, so it is looked up again to keep
        // currentIndex on it.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same playlist, whatever its tracks and state. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, not even one compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Pairwise by position with AudioItem.isSameAs, so the same tracks in another order do not
     * match.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks, in the same order, and the same track selected. */
    public boolean matches(Object other) {
        // A null or non-Playlist argument gives false; playback state and modes are not compared.
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays. A podcast entry is expanded
     * into the episodes of its feed.
     */
    public static class PlaylistExpander extends Playlist {
        private enum ExpanderState { PENDING, RUNNING, DONE }

        /**
         * Volatile so a thread polling isPending or isRunning sees what expand sets.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Set from another thread through cancel(); expand checks it before each entry and
         * addEpisodes before each parser event.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the arrays; podcast entries need the manager and are left out. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The titles, descriptions and types arrays must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[i]);
                if (trackType != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            return this;
        }

        /** Adds the tracks of the arrays, fetching each podcast feed for its episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Does network I/O through addEpisodes, so it has to run off the main thread.
            state = ExpanderState.RUNNING;
            // A cancel stops at the next entry; tracks added so far stay, and state still ends as
            // DONE.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[i]);
                if (trackType == AudioItem.TrackType.PODCAST) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A feed that can't be read adds no tracks; the others still play.
                        Log.w(TAG, "Unable to read the feed " + files[i], e);
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            state = ExpanderState.DONE;
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getInputStream throws an IOException for an HTTP error status, which expand catches
            // and logs.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the stream.
                parser.setInput(in, null);
                // Fields of the item being read; reset at each item start so one episode's values
                // do not carry into the next.
                String episodeTitle = null, episodeDescription = null, episodeUri = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Null for text and document events, so the comparisons below simply fail for
                    // them.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episodeTitle = episodeDescription = episodeUri = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // nextText moves the parser to the matching end tag, so the loop's next()
                        // goes on after it; a channel title read before the first item is cleared
                        // by the reset at the item start.
                        episodeTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        episodeDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        // The episode's media address comes from the enclosure's url attribute.
                        episodeUri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episodeUri != null) {
                        // An item with no enclosure url adds nothing; otherwise it becomes a
                        // REMOTE track with the last title and description read inside it.
                        items.add(new AudioItem(episodeUri, episodeTitle, episodeDescription, AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The built playlist has no selected track, and in SHUFFLE mode its tracks are shuffled
         * while the expander keeps its own order.
         */
        public Playlist build() {
            return new Playlist(this);
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist to a file of the app's own and loads it back.
     */
    public static class PlaylistFileStore {
        public enum FileStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can read it or set CANCELLED, which load checks
         * between reads.
         */
        public volatile FileStoreState state = FileStoreState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = FileStoreState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // org.json drops a key whose value is null, so null fields are absent from the
                // file and come back as null through optString; repeat and playlist modes are not
                // written.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("className", playlist.className)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.write(json.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                state = FileStoreState.DONE;
            } catch (JSONException | IOException e) {
                state = FileStoreState.FAILED;
                // JSONException is wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            state = FileStoreState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                state = FileStoreState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // Read before opening, so timestamp holds the save time even when reading then fails.
            timestamp = file.lastModified();
            try (InputStream in = context.openFileInput(fileName)) {
                // One buffer sized from the file length; the loop below handles short reads.
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                // Stops early once another thread sets CANCELLED; the bytes read so far are still
                // parsed.
                while (read < bytes.length && state != FileStoreState.CANCELLED) {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                loaded = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = FileStoreState.FAILED;
                throw new IOException(e);
            }
            // DONE only when nothing changed the state meanwhile, so a CANCELLED set during
            // reading is kept.
            if (state == FileStoreState.RUNNING) {
                state = FileStoreState.DONE;
            }
        }

        /** The playlist that load read. */
        public Playlist toPlaylist(Context context) throws IOException {
            // load must have succeeded first: loaded is null otherwise, and this throws a
            // NullPointerException.
            try {
                Playlist result = new Playlist();
                result.id = loaded.optString("id", null);
                result.className = loaded.optString("className", null);
                JSONArray tracks = loaded.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // not wrapped in IOException.
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // The copy constructor sets folder from id; playlistMode is still SEQUENTIAL here,
                // so nothing is shuffled.
                result = new Playlist(result);
                // Set after the copy because the copy constructor leaves currentIndex at -1; a
                // missing value throws JSONException, which becomes IOException, and the saved
                // index is not checked against the track count.
                result.currentIndex = loaded.getInt("currentIndex");
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == FileStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == FileStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileStoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileStoreState.FAILED;
        }
    }
}
