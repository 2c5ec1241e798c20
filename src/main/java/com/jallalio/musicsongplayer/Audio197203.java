/*
 * Shows a list of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks each track's
 * download state. The playlist is either built from resource arrays in onCreate or, when
 * expandable, requested from Audio197203_PlaylistManager, whose broadcasts replace the playlist
 * field and push it to the service. onStart binds both services and registers three receivers;
 * onStop saves, cancels cache syncing, unbinds and unregisters. Shuffle and repeat modes live in
 * shared preferences and are reapplied to every new playlist. Context menus start track-info
 * lookups, cache actions and a permission chain ending in SetRingtoneService.
 */
package com.jallalio.musicsongplayer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons, as the play-request target for list rows, and
 * as the builder of each row's context menu; AudioListAdapter receives this activity in those
 * roles in refreshList.
 */
public class Audio197203 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.PlayRequestListener, AudioListAdapter.ContextMenuCreator {

    /**************************************************************************/
    /**************************** Member variables ****************************/
    /**************************************************************************/

    protected RecyclerView recycler;
    /**
     * Used by savePosition to record the first fully visible row under "listIndex", and by
     * refreshList to scroll back to that row after a new playlist is shown.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily in setTrackTitle; playTrack and onStop set it back to null, which makes
     * updateSeekBar fetch the service's now-playing text again on its next run.
     */
    private TextView trackTitleView;
    /**
     * Also hidden and shown by the blink ticker, so each code path that stops the ticker sets it
     * VISIBLE again.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTime and filled from the service's duration in updateSeekBar.
     */
    private TextView totalTimeView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Holds the last swatch colour passed to onToolbarSwatchReady; -1 swatches leave it unchanged.
     */
    private int toolbarColor;
    /**
     * Flipped on each ticker run: true makes the next run show the current time, false makes it
     * hide it, so the time blinks while paused.
     */
    private boolean tickerOn = false;

    /**
     * Holds the REQUEST_SET_* code of a pending ringtone, notification or alarm request; -1 means
     * none is pending. It survives the trip to the system settings screen and the permission
     * prompt, and each outcome resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with permissionRequestCode;
     * -1 means no track is waiting.
     */
    private int pendingTrackIndex = -1;

    /** The playlist. Created from the default playlist at first start, or loaded from saved state. */
    private Playlist playlist;

    /**
     * When true, onServiceConnected and refreshList play track 0 once both a playlist and a
     * service exist, and then clear it; onCreate starts it as false.
     */
    private boolean pendingPlay;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; most code checks it for null
     * because broadcasts and clicks may arrive before the connection is made.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between a connection and onStop or a disconnect, while serviceBinding
     * covers the gap after bindService is called and before the connection arrives, so onStart
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Decides whether the playlist comes from the PlaylistManager (load, expand, save) or is built
     * directly from resource arrays; it is saved in the instance state so a recreated activity
     * keeps the same path.
     */
    private boolean playlistExpandable;

    /**
     * The track whose info is being fetched; onPrepareDialog reads it when the loading dialog
     * appears, and it is saved as "GettingTrackInfo" so the lookup restarts after rotation.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, cancelled when the loading dialog is cancelled and in
     * onDestroy; callbacks set it to null once a result or error arrives.
     */
    TrackInfoTask infoTask;
    private int lastRotation = -1;
    /**
     * The refresh action item in the toolbar, or null when the menu has not been built or has no
     * refresh item; showProgress and hideProgress put the spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu shows the
     * spinner once refreshItem is found, and the flag is saved across rotation.
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh item; false
     * makes onCreateOptionsMenu remove it.
     */
    private boolean needRefreshAction;

    /**
     * These switches decide which context-menu entries and options-menu placement are offered;
     * onContextItemSelected checks them again before acting.
     */
    private boolean shareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInActionBar = true;
    private boolean ringtoneEnabled = true;
    /**
     * Mirrors the text last shown as the track title; it is saved as "StatusText" and compared
     * with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * -1 marks the theme colour as not yet read; onCreate fills it once and share texts pass it to
     * ThemeHelper.getAppTitle.
     */
    int defaultColor = -1;

    /**
     * Static, so every instance of this activity shares one reachability object.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    private static boolean initialFlag = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Both start equal and are recomputed by applyToolbarColors, which onCreate calls with -1; the
     * shuffle and repeat icons take activeColor when their mode is on and inactiveColor when it is
     * off.
     */
    private int activeColor = -536870913; // AARRGGBB == DFFFFFFF
    private int inactiveColor = -536870913; // AARRGGBB == DFFFFFFF

    private CacheStore cacheStore;
    /**
     * A running cache sync task; onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread; task callbacks post their dialog and toast
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The view inside the track-info dialog, inflated in onCreateDialog; updateTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Set true when the info dialog is shown and false when it is closed; with the fields below it
     * is saved in the bundle so the dialog and its text come back after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The uri of the last live stream whose info page failed; volatile so a value written by a
     * task callback is seen by the main thread when isNewHtml reads it.
     */
    volatile String lastBadHtml;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static reachability object with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    /**************************************************************************/
    /********************* BroadcastReceiver subclasses ***********************/
    /**************************************************************************/

    /**
     * Receives messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        /**
         * Ignores every message unless the service is playing this activity's playlist, so a
         * service busy with another playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only messages about our own playlist are handled.
            if (isPlayingThisPlaylist()) {
                // Handle message depending on the action specified in the intent.
                if ("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.jallalio.musicsongplayer.extra.STATE");
                    intent.getIntExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws if the extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A new track is being prepared: show its title, show the pause button,
                        // stop the blink and reset the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlaybackButtons(true);
                            // The ticker may have left the time INVISIBLE mid-blink, so stopping
                            // it is followed by making the view visible again.
                            if (ticker != null && currentTimeView != null) {
                                ticker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playback started: updateSeekBar reads duration and position from the
                        // service and schedules the once-a-second progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlaybackButtons(true);
                            if (ticker != null && currentTimeView != null) {
                                ticker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: the play button returns and the current time starts blinking.
                        case Paused:
                            updatePlaybackButtons(false);
                            if (ticker != null) {
                                ticker.start();
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again before it is
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlaybackButtons(false);
                            if (ticker != null && currentTimeView != null) {
                                ticker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text, so a "no track" message stays visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows show per-track playing state, so the whole list is redrawn after any
                    // state change.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration; TimeFormatter turns it into the shown
                    // time.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.jallalio.musicsongplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track string; with the service stopped and a
                    // title other than no_track on screen, the text is replaced by an empty one.
                    String nowPlayingText = intent.getStringExtra("com.jallalio.musicsongplayer.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.jallalio.musicsongplayer.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.jallalio.musicsongplayer.broadcast.ERROR".equals(action)) {
                    // Errors from the service replace the track title; a message-less error leaves
                    // the title as it was.
                    String message = intent.getStringExtra("com.jallalio.musicsongplayer.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives messages from Audio Cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jallalio.musicsongplayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the PlaylistManager's results for LOAD, EXPAND and SAVE requests and installs each
     * loaded or expanded playlist as the current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Handle message depending on the action specified in the intent.
            if ("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether to push the playlist to the service is decided here, before the field is
                // replaced. The isSameAs test has to compare the service's playlist with the old
                // playlist; moving it after the assignment would compare against the freshly
                // loaded one. No service, or a service busy with another playlist, means no push.
                boolean syncPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlaylist = false;
                }

                // The modes are read from preferences before the field is replaced, so the loaded
                // playlist takes the user's current shuffle and repeat choice instead of what was
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The manager hands the playlist over through a static field rather than in the
                // intent.
                Playlist loadedPlaylist = Audio197203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The receiver assigned the new playlist to the field first, so
                    // syncServicePlaylist compares the service's playlist with the new one and can
                    // carry the service's current track over.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // A paused service would otherwise leave the time steady, so the blink is
                    // restarted for this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (ticker != null) {
                                ticker.start();
                            }
                        }
                    }
                }

            } else if ("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the tracks are rebuilt from the resource
                // arrays; expandPlaylist shows the progress spinner until EXPANDED or ERROR
                // arrives.
                expandPlaylist();

            } else if ("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, because the
                // expand request already asks the manager to save afterwards.
                boolean syncPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio197203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not stay up after an
                // empty expansion.
                hideProgress();

            } else if ("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other statuses are ignored.
                // valueOf throws for a name that matches no PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* **************************************************************************/
    /********************* Inner (non-static) classes **************************/
    /* **************************************************************************/

   /**
     * Asynchronous task to sync the cache state of the playlist's tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field the task reads goes through this reference, so it has to be assigned before
         * execute is called.
         */
        Audio197203 owner;

        /**
         * Walks the playlist once and brings each track's cache flags in line with the files on
         * disk and with what the service is playing; it returns a Boolean saying whether any flag
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist == null || owner.cacheService == null) {
                // Nothing to sync.
            } else {
                AudioItem track;
                // Network state is sampled once per run: a downloaded flag is kept only on Wi-Fi
                // with its file present, and queued tracks start downloading only while some
                // network is available.
                boolean autoDelete = NetworkUtils.isWifiConnected();
                boolean autoDownload = NetworkUtils.isNetworkAvailable();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this playlist is not the one playing, AudioItem.empty() stands in for
                    // the current item. isSameAs then matches no track, so every PLAYING or
                    // STREAMING mark below is reset.
                    AudioItem activeItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling in onStop stops it
                    // between tracks.
                    for (int i = 0; (i < size) && (! isCancelled()); i++) {
                        track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(activeItem);

                            // Only tracks the cache service knows get their downloaded or status
                            // flags corrected; the current-track status below is set whether or
                            // not the cache knew the track.
                            if (owner.cacheService.contains(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    // Keep it only if auto-delete is on and the file is really cached.
                                    boolean keep = false;
                                    if (autoDelete) {
                                        if (owner.cacheService != null) {
                                            if (uri != null && (uri.length() > 0)) {
                                                boolean fileIsCached = new File(owner.cacheService.getPath(uri)).exists();
                                                keep = fileIsCached;
                                            }
                                        }
                                    }
                                    if (! keep) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.ItemStatus status = item.status;
                                // A queued track starts downloading only if it is cacheable and
                                // not a live stream; the two false arguments are passed as given.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    // This item is queued: start downloading.
                                    if (track.isCacheable()) {
                                        if (! track.type.isLiveStream()) {
                                            owner.cacheService.download(track.uri, false, false);
                                        }
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING)
                                        || (status == CacheItem.ItemStatus.STREAMING)) {
                                    if (playingThisPlaylist && isCurrentItem) {
                                        // okay, leave it
                                    } else {
                                        // this item is still marked as playing/streaming, but it no longer plays
                                        owner.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Example: the service's current track is playing from a network
                            // stream, so its status becomes STREAMING; the same track paused
                            // becomes PAUSED, and a stopped current track keeps its status.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service nothing can be playing, so only the downloaded flags are
                    // checked.
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && (! isCancelled()); i++) {
                        track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean fileIsCached = false;
                                    if (autoDelete) {
                                        if (owner.cacheService != null) {
                                            if (uri != null && (uri.length() > 0)) {
                                                fileIsCached = new File(owner.cacheService.getPath(uri)).exists();
                                            }
                                        }
                                    }
                                    if (! fileIsCached) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is declared with raw Object types;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the list is redrawn only for a run that changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (! isCancelled()) {
                Boolean changed = (Boolean)result;
                if (changed) {
                    if (owner.recycler != null) {
                        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: after a failed lookup sets lastBadHtml to a stream's uri, isNewHtml on that same
     * uri returns false, while a null value always returns false.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (! html.equals(lastBadHtml)));
    }

    /**************************************************************************/
    /************************* Service connections ****************************/
    /**************************************************************************/

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to a LocalService, cast the IBinder and get the LocalService instance.
            LocalBinder binder = (LocalBinder) service;
            // The binder carries a reference to the service, which is read once and kept in
            // audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar and buttons could not show service state before this point, so they are
            // refreshed now.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (ticker != null) {
                    ticker.start();
                }
            }

            // Transfer the playlist (which we may just have loaded) to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist yet: copy ours over
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service has a playlist: see if it's the same we have
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Yes, the two playlists are the same: use the service's one
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // make sure our adapter also gets it!
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A play request that waited for the connection is carried out now.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // Icons are refreshed from the preferences so they match after reconnecting.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to a LocalService, cast the IBinder and get the LocalService instance.
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Each activity keeps its own cache index file, selected as soon as the cache service
            // connects.
            cacheService.switchCache("Audio197203_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer ticker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (tickerOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                tickerOn = !tickerOn;
            }
        }
    });

    /**************************************************************************/
    /************* Implementation of abstract superclass methods **************/
    /**************************************************************************/

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the music_controls stub and the seekbar ids that
        // the rest of the activity looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**************************************************************************/
    /****************************** Life cycle ********************************/
    /**************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197203_activity_title);

        // Inflate the music controls into their stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View root = controlsStub.inflate();
            if (root == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All six player buttons send their clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not change with the adapter's content, letting RecyclerView skip
        // re-measuring itself on updates.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean showingOrGettingInfo = false;

        // showingOrGettingInfo is true when the info dialog was open or a lookup was still
        // waiting, which changes how old a cached playlist may be below.
        if (savedInstanceState != null) {
            showingOrGettingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingOrGettingInfo |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlay = false;

        // When the manager is not busy, the playlist source is decided again: expandable playlists
        // are loaded from storage, others are built directly from the resource arrays.
        if (! Audio197203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio197203_track_types,
                    R.array.Audio197203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // While an info dialog is involved the load passes 0; otherwise it passes
                // 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = (showingTrackInfo || showingOrGettingInfo ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            } else {
                // Use the static (non-expandable) track definitions.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id matches the one used in expandPlaylist, so playlists built either way
                // compare as the same with isSameAs.
                expander.id = "Audio197203/playlist_670741_612854_197203";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio197203_track_files,
                        R.array.Audio197203_track_titles, R.array.Audio197203_track_descriptions,
                        R.array.Audio197203_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.playlistMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The manager is still working from an earlier instance; its result arrives through
            // the receiver registered in onStart, and the spinner is shown only for an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,R.array.Audio197203_track_types, R.array.Audio197203_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio197203_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // lastRotation records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on every start, so preference changes made elsewhere apply when
        // the activity comes back.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService and the AudioCacheService.
        if (! serviceBound) {
            // serviceBinding keeps a second onStart from binding again before the first connection
            // arrives.
            if (! serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.jallalio.musicsongplayer.audio.action.START", null, this, AudioService.class);
                int playerType = 0;
                intent.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", playerType);
                // The cache service is bound together with the audio service and unbound with it
                // in onStop; both connections set their fields when the binding completes.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when none is registered, so repeated starts
        // do not register duplicates.
        if (serviceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.jallalio.musicsongplayer.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.jallalio.musicsongplayer.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jallalio.musicsongplayer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistConfigFilter = new IntentFilter("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistConfigFilter.addAction("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistConfigFilter.addAction("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistConfigFilter.addAction("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistConfigFilter.addAction("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.broadcast.ERROR");
            playlistConfigFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistConfigFilter);
            }
        }

        // Brings the seek bar up to date when the service is already connected from an earlier
        // start.
        updateSeekBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the permission was granted, the
        // saved request continues into the storage permission step; otherwise the request is
        // forgotten.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position.
        savePosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that the activity is going through a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here is read back under the same name in onCreate, so renaming one side
        // breaks restoring.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise the
        // stored trackInfoScrollY is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding, which would race with this save.
        if (playlistExpandable) {
            if (! Audio197203_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task holds the activity's services and playlist, so it is stopped before those
        // are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use, which also makes updateSeekBar refresh
        // the title.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed; an expansion still running shows it again on the next creation.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info task is cancelled and its item dropped so no dialog is shown for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the REQUEST_SET_* values passed by setSoundWithPermission; a grant
        // sets pendingTrackIndex's track as the matching sound type.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission is granted: set as ringtone.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission is granted: set as notification sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission is granted: set as alarm sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset the values, else they stay around too long.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists refresh on restart: EXPANDED status expands again and SAVED
        // status loads from storage with a maximum age of 24 hours.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio197203_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Called when a player item is clicked.
     */
    @Override
    public final void onPlayRequested(int position) {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**************************************************************************/
    /************************** Implementation of methods *********************/
    /**************************************************************************/

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores its action in the group id and the row position in the item id;
        // onContextItemSelected reads both back. Example: sharing row 3 adds group 4 with item id
        // 3.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the row has an item to look up.
                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone.
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with a phone radio, as reported by
                // hasCellular.
                if (hasCellular()) {
                    menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // Set notification audio.
            if (notificationEnabled) {
                menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set alarm audio.
            if (alarmEnabled) {
                menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu from XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If so configured, show 'Share' action permanently in action bar.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int id = R.drawable.ic_share_black_24dp;
                    item.setIcon(id);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a progress request made earlier is shown on
        // it now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and a false flag to the base class's own menu setup.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the current shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                int defaultItem;
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    defaultItem = R.id.shuffle_mode_off;
                } else {
                    defaultItem = R.id.shuffle_mode_on;
                }

                item = shuffleModeMenu.findItem(defaultItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Select the current repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat submenu defaults to "off" and checks "all" or "single" for the
                // matching stored mode.
                int defaultItem = R.id.repeat_mode_off;
                if (repeatMode != null) {
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            defaultItem = R.id.repeat_mode_all;
                            break;
                        case ONE_TRACK:
                            defaultItem = R.id.repeat_mode_single;
                            break;
                        default:
                            defaultItem = R.id.repeat_mode_off;
                    }
                }

                item = repeatModeMenu.findItem(defaultItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {
                // Pause and stop are sent as service intents; nothing happens before the service
                // is connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // While this playlist plays, prev and next are sent to the service; otherwise only
                // the selection moves in the local playlist and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    // A track is playing: have the audio service play the previous one.
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // No track is playing, but we select the previous one in the playlist.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // A track is playing: have the audio service play the next one.
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // No track is playing, but we select the next one in the playlist.
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Handle item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id carries the row position set in onCreateContextMenu; -1 means the item came
        // from another menu and goes to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                // The three sound entries go through the write-settings check first;
                // requestWriteSettings records the request and resumes it from onActivityResult.
                case MENU_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_ID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_ID_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Share sends the selected row's now-playing text through the system chooser; a
                // missing playlist or item shows an error toast instead.
                case MENU_ID_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ThemeHelper.getAppTitle(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_ID_PLAY:
                    playTrack(position);
                    break;

                case MENU_ID_STOP:
                    playTrack(position);
                    break;

                // The item is stored before the loading dialog is shown, because onPrepareDialog
                // reads pendingItem to start the lookup.
                case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Pause and stop from the context menu act only when the row is the current track
                // of the playlist the service is playing.
                case MENU_ID_TOGGLE_PLAY:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_ID_TOGGLE_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart on the current track seeks to the start and clears its saved cache
                // progress; on another row it only clears the saved progress, which needs the
                // cache service.
                case MENU_ID_TOGGLE_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean dataSourceChanged;

                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // This is the track currently playing: rewind it.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            dataSourceChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            dataSourceChanged = true;
                        } else {
                            dataSourceChanged = false;
                        }

                        if (dataSourceChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Cacheable, non-live tracks are downloaded through the bound cache service, or
                // through a DOWNLOAD intent when the service is not bound yet.
                case MENU_ID_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (! selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Same as downloading to the cache, but with autoplay set so the track plays when
                // the download finishes.
                case MENU_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable()) {
                                if (! selectedItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Removing from the cache cancels the track's download, and only while the cache
                // service is bound.
                case MENU_ID_REMOVE_FROM_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Deleting uses the bound service when available and otherwise sends a DELETE
                // intent to start it.
                case MENU_ID_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                           if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.jallalio.musicsongplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled even when its checks skipped the action, so the
            // base class does not see it.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // Example: with a current track titled "Song" on a stream, the text becomes the
            // listening_to string for "Song", a space and the stream uri; with nothing known it
            // names the app.
            case R.id.share:
                String nowPlayingString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null
                            && (currentTrack.length() > 0)
                            && ! currentTrack.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString += " ";
                        }
                        nowPlayingString += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to,
                            ThemeHelper.getAppTitle(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle and repeat choices update the mode without a toast; the shuffle cases
            // leave result false, so the base class also handles the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first so the rebuilt list returns to it when
            // refreshList runs.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the track info dialog and the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                // The loading dialog is indeterminate; cancelling it stops the running lookup,
                // forgets its item and removes the dialog so it is built again next time.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
               break;
           case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated anew each time the dialog is created and kept in
                // trackInfoView for updateTrackInfoViews and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // reopened after rotation.
                            showingTrackInfo = false;
                        }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                        });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * Just before we show the dialog, fill it in with the track data, or start loading that data.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog restored after rotation is refilled from the saved trackInfo fields.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                // The item is held in a local because callbacks set pendingItem to null before
                // they finish with it.
                final AudioItem localItem = pendingItem;
                if (localItem != null) {

                    // Live streams take a different path from files. Their info comes from
                    // DownloadListener, unless this uri is the one recorded in lastBadHtml, in which
                    // case the empty result is shown straight away.
                    if (localItem.type.isLiveStream()) {
                        // Live stream: get its stream info, unless this stream failed last time.
                        if (isNewHtml(localItem.uri)) {
                            DownloadListener.ExpansionListener localListener = new DownloadListener.ExpansionListener() {
                                @Override
                                public final void onResult(DownloadResult result) {
                                    showTrackInfo(localItem, result);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                    // A page with no status line (-1) or no numbers on it (-3)
                                    // marks this stream as bad, so it is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                    infoTask = null;
                                    pendingItem = null;
                                    // The error path removes the loading dialog and shows a toast
                                    // through the handler, so the dialog work runs on the main
                                    // thread's queue.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                Toast.makeText(Audio197203.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };
                            // pendingItem is set again so the lookup is saved and restarted if the
                            // activity is recreated before it finishes.
                            pendingItem = localItem;
                            DownloadListener task = new DownloadListener(localListener);
                            infoTask = task;
                            task.execute(localItem.uri);
                        } else {
                            // A stream that failed before gets the title-only info at once,
                            // without a new request.
                            showTrackInfo(localItem, DownloadResult.empty());
                        }

                    } else {
                        pendingItem = localItem;
                        // The tags come on the main thread: artist, album and year, or null for none.
                        TrackInfoListener localListener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                clearLoadingState();
                                trackInfoTitle = localItem.title;
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = localItem.description;
                                updateTrackInfoViews();
                                showingTrackInfo = true;
                                prepareTrackInfoDialog();
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Example: with playlist folder "music" and uri "a.mp3" the asset opened
                        // is "music/a.mp3"; an empty or null folder opens the uri as is.
                        if (localItem.isAsset()) {
                            TrackInfoAssetTask task = new TrackInfoAssetTask(localListener);
                            infoTask = task;
                            try {
                                String fileName = localItem.uri;
                                String folderName = playlist.folder;
                                if (folderName != null && (! "".equals(folderName))) {
                                    // We need to include the 'assets' subfolder in the path.
                                    fileName = folderName + "/" + fileName;
                                }

                                // If the asset cannot be opened the lookup falls back to
                                // title-only info posted through the handler.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(localItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            // Files outside the assets are read by uri in a separate task type.
                            TrackInfoFileTask task = new TrackInfoFileTask(localListener);
                            infoTask = task;
                            task.execute(localItem.uri);
                        }
                    }

                } else {
                    // With no item to look up, the loading dialog is removed through the handler
                    // instead of inside onPrepareDialog itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /* *************************************************************************/
    /**************************** Custom methods *******************************/
    /* *************************************************************************/

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)";
        // with an album it starts "Song (Album, ..." instead. The result is wrapped in the
        // listening_to string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && (title.length() > 0)) {
                nowPlaying = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && (album.length() > 0));
                boolean hasArtist = (artist != null && (artist.length() > 0));
                boolean hasYear = (year != null && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }

                // For streams, add the stream address.
                if (item.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Can't show title, show filename instead (if known)
                String fileName = item.uri;
                if (fileName != null && (fileName.length()) > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Loads the shared playlist in the Playlist Manager Service.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is passed
        // through as the largest age a stored playlist may have.
        Intent intent = new Intent("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.action.LOAD", null, this, Audio197203_PlaylistManager.class);
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", "Audio197203_playlist.json");
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the shared playlist in the Playlist Manager Service.
     */
    private void expandPlaylist() {
        // The manager rebuilds the tracks from the four resource arrays, saves them to the same
        // file and replies with EXPANDED or ERROR; the spinner stays until then.
        Intent intent = new Intent("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197203_PlaylistManager.class);

        // The expander's id must equal the one used in onCreate, so isSameAs recognises the rebuilt
        // playlist as the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio197203/playlist_670741_612854_197203";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The empty playlist built here is given to the manager as its current playlist before the
        // EXPAND intent is sent.
        Audio197203_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197203_track_files);
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197203_track_titles);
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197203_track_descriptions);
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197203_track_types);
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", "Audio197203_playlist.json");
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgress();
    }

    /**
     * Saves the shared playlist in the Playlist Manager Service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jallalio.musicsongplayer.Audio197203.PlaylistManager.action.SAVE", null, this, Audio197203_PlaylistManager.class);
        intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", "Audio197203_playlist.json");
        // The playlist must be handed to the manager before the SAVE intent, since the manager
        // saves its current playlist rather than one carried in the intent.
        Audio197203_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field first, so playlist and newPlaylist are one object here. A
        // service with a matching playlist or none at all simply receives the new one; a different
        // playlist in the service blocks the push.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is searched in the new playlist by item, then by
                    // uri. Example: the playing item moved from index 2 to 5, so the new playlist
                    // selects 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the service's playback state so rows and savePosition
                // see the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The mode goes to the service, the playlist and the icon, and is committed to preferences so
     * getRepeatMode and later playlists use it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save repeat mode to shared prefs.
        SharedPreferences shared = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to OFF; valueOf throws if preferences hold a name that is no
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences shared = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {
            result = Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Choosing SHUFFLE shuffles this playlist at once. The mode is stored under "PLAYLIST_MODE"
     * for getPlaylistMode, and the list is redrawn because the order may have changed.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // Shuffle the service's playlist too, unless it has the same tracks as ours.
            boolean playlistChanged;
            if (playlist != null) {
                playlistChanged = ! servicePlaylist.hasSameTracks(playlist);
            } else {
                playlistChanged = true;
            }
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && playlistChanged) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Save playlist mode to shared prefs.
        SharedPreferences shared = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws for a name that is no PlaylistMode
     * constant.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences shared = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {

            result = Playlist.PlaylistMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    result = audioService.getPlaylistMode();
                } else {
                    result = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to activeColor; other modes
     * restore the plain shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF tints the plain repeat drawable inactive, ONE_TRACK swaps in the repeat-one drawable,
     * and ALL_TRACKS uses the plain drawable in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves the current position in the list.
     */
    private void savePosition() {
        // Example: with rows 4 to 9 on screen and row 4 only partly shown, 5 is saved; a list with
        // no fully visible row saves 0.
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            // getPreferences gives a file private to this activity, separate from the shared mode
            // preferences.
            SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
            if (shared != null) {
                SharedPreferences.Editor editor = shared.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        String stateName = state.name();
                        editor.putString("playerState", stateName);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the playlist in the list and restores the saved list position.
     */
    private void refreshList() {
        // The adapter is created once and afterwards only receives the new playlist, which keeps
        // the RecyclerView's adapter and listeners in place.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197203));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
            if (shared != null) {
                int currentPosition = shared.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

            // A waiting play request starts track 0 only if the service is stopped, or paused on
            // another playlist.
            if (pendingPlay) {
                if (playlist != null && audioService != null) {
                    boolean alreadyBusy = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! alreadyBusy)) {
                        playTrack(0);
                    }
                    pendingPlay = false;
                }
            }
        }
    }

    /**
     * Without a refresh item the request is remembered in progressPending until
     * onCreateOptionsMenu can show it.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;

        } else {
            // Having no action bar item in which to show the progress spinner, store the fact that
            // we're doing progress.
            progressPending = true;
        }
    }

    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Without a telephony manager the device is treated as having a phone radio.
     */
    private boolean hasCellular() {
        // Check mobile network to see if we have a SIM.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    /**
     * Starts the AudioService, asking it to play the track at the given index.
     * @param trackIndex Index of the item to play.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            // The playlist's current index is set before the service gets it, so the service and
            // the list highlight the same row.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Nothing is sent unless the adapter has an item at that index and the service is
        // connected.
        if (item != null && audioService != null) {
            // Provide the service with the current playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the new track's now-playing
            // text.
            trackTitleView = null;

            // Only (re-)bind if we haven't bound yet.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service plays and stops once playback stops or
        // pauses; a position of -1 shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule us again, until the media player stops or pauses.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the seek bar to show the service's progress.
     */
    private void updateSeekBar() {
        // The seek bar is enabled only while the service plays this playlist; any other playlist
        // leaves it disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Set the seek bar's maximum position to the total play time.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        String metadata = audioService.getNowPlayingText();
                        setTrackTitle(metadata);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule the progressUpdater to update the UI, until the player stops or pauses.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only in this playlist; the shown time
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's real state, which updatePlaybackButtons checks
                // against this playlist again.
                updatePlaybackButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the play/pause controls.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        // The pause button is only shown while our own playlist is playing.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible: pause when showPause is true, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String totalTimeString) {
        // Both time views are looked up on first use and kept after that.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
           totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Returns whether the service is playing the current playlist.
     * @return True if the current playlist is playing, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // True only with a connected service, a playlist here, and the service holding a playlist
        // that isSameAs this one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Fills the open track-info dialog with the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Each section's heading, divider and text are hidden when its field is null or empty, so
        // the dialog only shows what is known; a missing title shows track_has_no_title.
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, after layout has
                    // given the description its height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the track-info lookup: no task runs and no item waits for its info.
     */
    void clearLoadingState() {
        // Called once a file lookup delivers its info.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A newly shown track-info dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        // Resets the scroll offset so the next dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * The loading state is cleared at once, while the dialog work is posted to the handler so it
     * runs on the main thread after the task callback returns.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the "loading" dialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Metadata counts as absent when it is null or is the DownloadResult.empty()
                    // object itself, which is compared by reference.
                    if (metadata == null || metadata == DownloadResult.empty()) {
                        // No stream info: use the track title only.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: track "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero server status shows the online string; the listener, peak,
                        // maximum and bitrate lines follow, each separated by a line separator.
                        if (metadata.serverStatus != 0) {
                            trackInfoShoutcast = getString(R.string.metadata_status_online);
                        } else {
                            trackInfoShoutcast = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before API 23 there is no write-settings permission to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * These request codes are also passed to requestPermissions and come back in
     * onRequestPermissionsResult; REQUEST_WRITE_SETTINGS marks the return from the settings
     * screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids; each entry's item id holds the row position instead.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD_TO_CACHE = 12;
    private static final int MENU_ID_REMOVE_FROM_CACHE = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_STOP = 15;
    private static final int MENU_ID_TOGGLE_PLAY = 16;
    private static final int MENU_ID_TOGGLE_STOP = 17;
    private static final int MENU_ID_TOGGLE_RESTART = 18;
    private static final int MENU_ID_DELETE_FROM_CACHE = 19;

    /**
     * The request is stored first, because it is resumed from onActivityResult after the system
     * settings screen returns; declining or cancelling the dialog forgets it.
     */
    private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The system write-settings screen is opened for this app's
                                // package and reports back with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jallalio.musicsongplayer"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                // User declined; forget the request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the sound at once when storage writing is already granted; otherwise it asks for the
     * permission, with an explanation dialog first when the platform asks for one, and the grant
     * arrives in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        boolean permissionWasNotGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (permissionWasNotGranted) {
            boolean rationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationaleRequired) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        String [] permissionList = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        // The stored request code is used as the permission
                                        // request code, so onRequestPermissionsResult knows which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(Audio197203.this, permissionList, permissionRequestCode);
                                        break;
                                    default:
                                        // User declined; forget the request.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Back button; forget the request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the values, else they stay around too long.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch colour was found, leaving the controls' background unchanged; the
        // text colour is applied either way.
        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    private void applyToolbarColors(int bodyTextColor) {
        // Example: with -1 and a toolbar theme, activeColor is the theme's primary text colour and
        // inactiveColor its secondary text colour derived from it; with no theme both stay at the
        // previous activeColor.
        if (bodyTextColor == -1) {
            // No body text color given: take it from the toolbar theme, if there is one.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // The transport buttons and time texts take activeColor, while the shuffle and repeat
        // icons start in inactiveColor until their modes are applied.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener eventListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button argument; the
        // cancel listener covers the back key.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, eventListener)
                .setNegativeButton(android.R.string.cancel, eventListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Sets this track's item as ringtone, notification or alarm sound.
     * @param index Index of the item to be used.
     */
    private void setAsSound(int index, int audioType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; other storage states stop here with
        // a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // We can write to external storage; continue.
        } else {
            String soundTypeLabel = getSoundLabel(audioType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams have no file to copy, so they cannot become a sound.
                if (item.type.isLiveStream()) {
                    // A live stream cannot be used as a sound.
                    String soundTypeLabel = getSoundLabel(audioType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel), Toast.LENGTH_LONG).show();

                } else {
                    // Ringtones need a phone radio; notification and alarm sounds do not.
                    if (! hasCellular() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its result comes back as RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundLabel(int soundType) {
        // Show the type of sound to be set in the messages .
        String soundTypeLabel;
        // Only the three RingtoneManager types used in this activity have labels; any other value
        // throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeLabel;
    }

    private void setTrackTitle(String title) {
        // Always store title text, so it can be restored after rotation.
        statusText = title;
        // The title view is looked up lazily because onStop and playTrack set the field back to
        // null.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message != null && (message.length() > 0)) {
            // The toast is created once with empty text and reused, so each message replaces the
            // previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
