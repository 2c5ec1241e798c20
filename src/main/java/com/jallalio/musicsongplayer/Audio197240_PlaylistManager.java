/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast carrying a filename, playlist ID or status name.
 * onStartCommand() acts on ACTION_CANCEL at once on the main thread, before the intent is queued
 * for onHandleIntent(). Status lives in the volatile field and in private SharedPreferences, so
 * the static is...() checks can read it from any ContextWrapper. The static currentPlaylist links
 * the steps: a load stores its result there, an expand reads and replaces it, and a save writes it
 * out.
 */
package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio197240_PlaylistManager extends IntentService {

    /**
     * Action for Intent to do various tasks
     */
    public final static String ACTION_LOAD = "com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS always carries a
     * PlaylistStatus name, not an ordinal.
     */
    public final static String EXTRA_STATUS = "com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS";
    public final static String EXTRA_FILENAME = "com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.jallalio.musicsongplayer.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that mirrors the status field so that callers outside the service can read
     * it through getStatus().
     */
    public final static String PREFS_NAME = "com.jallalio.musicsongplayer.Audio197240.PlaylistManager";
    public final static String PREFS_STATUS = "STATUS";

    /**
     * Store of the load or save in progress; it is replaced on each load and save, so a cancel
     * only reaches the most recent one.
     */
    private volatile Playlist.PlaylistFileStore fileStore;

    /**
     * Set by ACTION_CANCEL on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    /**
     * Shared across service instances because it is static; it outlives the service between
     * requests.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus(); broadcasts read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Expander of the most recent ACTION_EXPAND, kept so that onStartCommand() and onDestroy() can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * The string names the IntentService worker thread.
     */
    public Audio197240_PlaylistManager() {
        super("Audio197240_PlaylistManager");
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is still running or pending is marked cancelled on teardown unless the
        // service status is SAVING, in which case the write is left untouched.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
        }
        // Any expansion still in progress is cancelled so it does not go on working after the
        // service is gone.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent is passed straight to the superclass unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here rather than in onHandleIntent(), because a queued cancel would only be
            // handled after the running request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy() and its own cancellation of
                // running work.
                stopSelf();
            }
        }
        // Every intent, including ACTION_CANCEL, is still handed to IntentService so it is queued
        // for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static accessors let activities read or seed the playlist that ACTION_EXPAND and ACTION_SAVE
     * operate on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio197240_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes Enum.valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus output = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
            output = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return output;
    }

    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously,
     * so a following getStatus() from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * True while a load or expand is in progress, judged only from the persisted status, so a
     * stale value survives if the process dies mid-task.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean output = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            output = true;
        }
        return output;
    }

    /**
     * True while a save or expand is in progress; EXPANDING counts because an expand may end in a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean output = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            output = true;
        }
        return output;
    }

    /**
     * Reads the persisted status, so it works without a bound service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean output = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            output = true;
        }
        return output;
    }

    /**
     * Loads, expands or saves the Playlist as requested by the intent's action and reports
     * the outcome by broadcast. Cancellation itself is handled in onStartCommand().
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work, so isLoadingOrExpanding() reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra a stored playlist older than one day (86,400,000 ms) is
                // treated as stale.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING below.
                if (fileName != null && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked first, so a cancelled load is reported as
                    // CANCELLED_LOADING even if loadPlaylist() had set another status.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Set status on cancellation (not an error to cancel during loading). If the
                        // load was cancelled, then there is no loadedPlaylist. Otherwise, if an error
                        // occurred then loadedPlaylist == null
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast the loaded Playlist for the benefit of the caller
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            // addCategory() required to access this
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before the broadcast
                            // goes out, so receivers can read it with getCurrentPlaylist(); the
                            // broadcast carries only the filename.
                            setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Notify
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        // addCategory() required to access this
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist() left in status, such as NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Status is set before broadcastError(), which copies the status field into
                    // the error intent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always works on the static currentPlaylist, so a load or
                // setCurrentPlaylist() must happen first; otherwise ERROR_EXPANDING is reported
                // with no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand currentPlaylist typically if reading from resource files
                Playlist playlistToExpand = null;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean saveExpandedPlaylist = false;
                // Read once into a local so a concurrent setCurrentPlaylist() cannot change the
                // playlist mid-expansion.
                playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Load R.array int resource IDs
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string.
                    saveExpandedPlaylist = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // Do not expand once cancelled
                    if (cancelled) {
                        // Set status on cancellation (not an error to cancel while expanding)
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new expander replaces the field before expansion starts, so a
                                // cancel arriving now reaches this one.
                                expander = new Playlist.PlaylistExpander(
                                        playlistToExpand.id, playlistToExpand.name);

                                if (expander != null) {
                                    // Create track String arrays
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Metadata is copied from the source playlist so the expanded
                                    // playlist keeps its modification time, title, description and
                                    // extra.
                                    expander.lastModified = playlistToExpand.lastModified;
                                    expander.title = playlistToExpand.title;
                                    expander.description = playlistToExpand.description;
                                    expander.extra = playlistToExpand.extra;

                                    // The four arrays are passed together, so tracks are built
                                    // from their matching positions in each array.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation of the expander wins over a built playlist, so a cancel during
                    // expansion never yields EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        // Set status on cancellation (not an error to cancel while expanding)
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        // EXPANDED is set before the broadcast and before any save, which then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the expanded Playlist for the benefit of the caller
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            // addCategory() required to access this
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Record the expanded Playlist for later display
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the expanded broadcast, so receivers hear
                        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR later.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        // Notify (a cancel before this intent was reported above)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the time the intent is handled;
                // savePlaylist() reports ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Needs a playlist and a non-empty filename; otherwise it goes straight to ERROR_SAVING
        // with the filename, which may be null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets ACTION_CANCEL reach the store that is currently in use.
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    // SAVED and the broadcast follow only if save() returns without throwing.
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the Playlist is saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    // addCategory() required to access this
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    // Any IOException, including FileNotFoundException, ends as ERROR_SAVING.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Callers must set the status first, since the broadcast takes its EXTRA_STATUS from the field
     * at this moment.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast the error together with the current status
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.ERROR");
        // addCategory() required to access this
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error kinds apart by this status name, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Do not add extra null values
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }


    /**
     * Returns the playlist only when the stored file loads and is fresh; every other outcome
     * returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Taken before load() so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A cancelled load returns null with no status set here, as the caller reports it
                // cancelled; a failed one is an error.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    // Load of file store was cancelled or failed
                    if (fileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example with maxAgeMillis 86,400,000 and a file stamped 7,200,000 ms
                    // ago, ageMillis is 7,200,000 and the playlist is fresh; a timestamp in the
                    // future gives a negative age and counts as stale unless maxAgeMillis is 0 or
                    // less, which accepts any age.
                    long ageMillis = now - fileStore.timestamp;
                    boolean fresh = maxAgeMillis <= 0 ||
                            (ageMillis >= 0 && ageMillis <= maxAgeMillis);
                    // Don't bother reading the Playlist if it's not fresh
                    if (fresh) {
                        result = fileStore.toPlaylist(this);
                        // FRESH is only set after toPlaylist() returns. If it throws IOException,
                        // the status becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file becomes
                // NOT_FOUND rather than an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
