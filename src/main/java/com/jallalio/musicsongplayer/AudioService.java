package com.jallalio.musicsongplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's player. The screens bind it, hand it their playlist and send it actions; it plays the
 * playlist's tracks with a MediaPlayer and tells the screens what it does by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Whether the service holds audio focus, or may only play ducked, or not at all. */
    public enum AudioFocus {
        Focused, NoFocusCanDuck, NoFocus
    }

    private static final String PREFIX = "com.jallalio.musicsongplayer.";
    private static final String ACTION = PREFIX + "audio.action.";
    static final String ACTION_PLAY = ACTION + "PLAY";
    static final String ACTION_PAUSE = ACTION + "PAUSE";
    static final String ACTION_STOP = ACTION + "STOP";
    static final String ACTION_SKIP = ACTION + "SKIP";
    static final String ACTION_REWIND = ACTION + "REWIND";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION + "PLAY_IF_PAUSED";
    /** The screens bind with it; there is nothing to do. */
    static final String ACTION_START = ACTION + "START";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** getRepeatKind: skip and rewind stop at the ends of the playlist unless its repeat mode wraps. */
    static final int REPEAT_KIND_PLAYLIST = 0;
    /** getRepeatKind: skip and rewind always wrap around the ends of the playlist. */
    static final int REPEAT_KIND_WRAP = 2;

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /** Where in ms the next track starts; used once, then back to 0. */
    public int startPosition;

    PlaybackState playbackState = PlaybackState.Stopped;
    /** Seeks the prepared track; null without a track. */
    PlaybackController controller;
    AudioFocus focusState = AudioFocus.NoFocus;
    AudioFocusHelper audioFocus;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /** The cached file that plays in place of the current track's uri, or null. */
    private String cachedPath;
    private boolean autoResume = true;
    private boolean pausedByUser;
    private String notificationText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && currentItem != null) {
                onProgress(currentItem.uri, getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /** Seeks a prepared track, when the track can seek (a live stream cannot). */
    public static class PlaybackController {
        public enum Capability { SEEK_TO }

        private final MediaPlayer player;
        private final boolean seekable;

        PlaybackController(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        public boolean supports(Capability capability) {
            return capability == Capability.SEEK_TO && seekable;
        }

        public void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /** Asks for audio focus and follows its changes. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /** @return whether focus was granted */
        @SuppressWarnings("deprecation")
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.Focused;
                setVolume(1f);
                if (autoResume && isPaused() && !pausedByUser) {
                    setPlaybackState(PlaybackState.Playing);
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusState = AudioFocus.NoFocusCanDuck;
                setVolume(0.2f);
            } else {
                focusState = AudioFocus.NoFocus;
                pause(false);
            }
        }
    }

    /** Plays a track of the playlist that the cache has downloaded with AUTOPLAY, from its file. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = playlist == null ? -1 : playlist.indexOfUri(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
            if (index != -1 && intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)) {
                playlist.setCurrentIndex(index);
                playItem(playlist.getItem(index), intent.getStringExtra(PREFIX + "extra.TO_PATH"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper();
        IntentFilter downloaded = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        downloaded.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, downloaded);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause(true);
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getSkipAction())) {
            skip();
        } else if (action.equals(getRewindAction())) {
            rewind();
        } else if (action.equals(ACTION_PAUSE_IF_PLAYING)) {
            pauseIfPlaying();
        } else if (action.equals(ACTION_PLAY_IF_PAUSED)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        if (audioFocus != null) {
            audioFocus.abandonFocus();
        }
        cancelNotification();
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    /** Plays the next track. */
    public String getSkipAction() { return ACTION_SKIP; }
    /** Plays the previous track. */
    public String getRewindAction() { return ACTION_REWIND; }

    /** The player type sent in extra.PLAYER_TYPE: 0 for the player screens. */
    int getPlaybackKind() { return 0; }

    /** How skip and rewind treat the ends of the playlist: REPEAT_KIND_PLAYLIST or REPEAT_KIND_WRAP. */
    int getRepeatKind() { return REPEAT_KIND_PLAYLIST; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Whether a track paused by the loss of audio focus resumes when focus returns. */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public PlaybackState getState() { return playbackState; }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }
    public boolean isPaused() { return playbackState == PlaybackState.Paused; }
    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    /** Playing a track from the web or a live stream, not from the cache. */
    public boolean isStreaming() { return isPlaying() && cachedPath == null && currentItem != null && currentItem.isCacheable(); }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() { return isPlaying() || isPaused(); }

    public AudioItem getCurrentItem() { return currentItem; }

    /** The current track's title. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    /** The title of the track being played, "" when stopped. */
    public String getNowPlayingText() { return isStopped() ? "" : getTitle(); }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() { return hasTrack() ? player.getCurrentPosition() : -1; }

    /** In ms, -1 when unknown. */
    public int getDuration() { return hasTrack() ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (hasTrack() && controller.supports(PlaybackController.Capability.SEEK_TO)) {
            controller.seekTo(position);
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Plays the track at extra TRACK_INDEX (absent or -1: the playlist's current track, or the
     * first). The track already playing goes on; the paused one resumes.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!isStopped() && AudioItem.areSame(item, currentItem)) {
            if (isPaused()) {
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item, null);
    }

    /** Plays the web address that is the intent's data. */
    void playUrl(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String url = data.toString();
            playItem(new AudioItem(url, url, null, AudioItem.TrackType.REMOTE), null);
        }
    }

    /** @param byUser false when the loss of audio focus pauses, so that its return may resume */
    void pause(boolean byUser) {
        if (isPlaying()) {
            player.pause();
            pausedByUser = byUser;
            onPlaybackEnd();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    void skip() {
        if (playlist != null && (playlist.next(Playlist.PlaylistTrigger.MANUAL) || wrapTo(0))) {
            playItem(playlist.getCurrentItem(), null);
        }
    }

    void rewind() {
        if (playlist != null && (playlist.previous() || wrapTo(playlist.size() - 1))) {
            playItem(playlist.getCurrentItem(), null);
        }
    }

    private boolean wrapTo(int index) {
        if (getRepeatKind() != REPEAT_KIND_WRAP || !playlist.isValidIndex(index)) {
            return false;
        }
        playlist.setCurrentIndex(index);
        return true;
    }

    void stop() {
        releasePlayer();
        if (audioFocus != null) {
            audioFocus.abandonFocus();
        }
        focusState = AudioFocus.NoFocus;
        cancelNotification();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackReset();
        stopSelf();
    }

    /**
     * Sets and broadcasts the state, and keeps it on the playlist for the rows of its screen.
     * Playing starts the prepared player if it is not playing yet (at startPosition when it was
     * preparing).
     */
    void setPlaybackState(PlaybackState state) {
        if (state == PlaybackState.Playing && player != null && !player.isPlaying()) {
            restoreState();
            if (playbackState == PlaybackState.Preparing && startPosition > 0 && controller.supports(PlaybackController.Capability.SEEK_TO)) {
                player.seekTo(startPosition);
            }
            startPosition = 0;
            player.start();
            onPlaybackStart();
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlaybackKind())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** Takes audio focus when it is not held. */
    void restoreState() {
        if (focusState != AudioFocus.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocus.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle());
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackFinished();
        // Nothing followed the track: the player is done.
        if (player == mp && isPlaying()) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** The end of a track: the playlist's next one, as its repeat mode says. */
    protected void onPlaybackFinished() {
        if (playlist != null && playlist.next(Playlist.PlaylistTrigger.AUTOMATIC)) {
            playItem(playlist.getCurrentItem(), null);
        }
    }

    /** Every second while playing. */
    protected void onProgress(String filePath, long position) {
        sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, (int) position));
    }

    /** A new track is about to be prepared. */
    protected void onSourceChanged(String filePath) {
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
    }

    /** The player starts or resumes. */
    protected void onPlaybackStart() {
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
    }

    /** The player pauses or stops. */
    protected void onPlaybackEnd() {
        handler.removeCallbacks(progressTicker);
    }

    /** The player was stopped. */
    protected void onPlaybackReset() {
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows notificationText; a tap opens the playlist's screen. */
    void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getClass().getName(), NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getClass().getName(), NOTIFICATION_ID);
    }

    /** Prepares the item, from its cached file when there is one; onPrepared plays it. */
    private void playItem(AudioItem item, String cachedFile) {
        releasePlayer();
        currentItem = item;
        cachedPath = cachedFile;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        controller = new PlaybackController(player, !item.isStream());
        try {
            setDataSource(item);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail();
            return;
        }
        onSourceChanged(item.uri);
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            player.setDataSource(cachedPath != null ? cachedPath : item.uri);
        }
    }

    /** The current track cannot be played: stop and say so. */
    private void fail() {
        String title = getTitle();
        stop();
        sendBroadcast(newBroadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        onPlaybackEnd();
        if (player != null) {
            player.release();
            player = null;
        }
        controller = null;
    }

    private void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    private Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
