/*
 * A sound-effect player built on AudioService that turns each incoming intent action into a
 * playback call. A play request while a sound is already playing restarts it from the start. All
 * progress, source and lifecycle hooks are empty. Once the player is prepared, the state is set to
 * Playing and a notification is shown. Restoring state asks for transient, duckable audio focus.
 */
package com.jallalio.musicsongplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * onStartCommand matches the intent action against these strings. Only the first five are
	 * exposed through getters; URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED are reachable only by
	 * sending them directly.
	 */
	private static final String ACTION_PLAY = "com.jallalio.musicsongplayer.soundboard.action.PLAY";
	private static final String ACTION_PAUSE = "com.jallalio.musicsongplayer.soundboard.action.PAUSE";
	private static final String ACTION_STOP = "com.jallalio.musicsongplayer.soundboard.action.STOP";
	private static final String ACTION_SKIP = "com.jallalio.musicsongplayer.soundboard.action.SKIP";
	private static final String ACTION_REWIND = "com.jallalio.musicsongplayer.soundboard.action.REWIND";
	private static final String ACTION_URL = "com.jallalio.musicsongplayer.soundboard.action.URL";
	private static final String ACTION_PAUSE_IF_PLAYING = "com.jallalio.musicsongplayer.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.jallalio.musicsongplayer.soundboard.action.PLAY_IF_PAUSED";

	@Override
	final void play(Intent intent) {
		//Restart the current sound from the beginning when it is already playing
		if(playbackState == PlaybackState.Playing && controller != null && controller.supports(PlaybackController.Capability.SEEK_TO)) {
			controller.seekTo(0);
		}
		// When the controller lacks SEEK_TO, the seek is skipped and super.play runs from the
		// current position.
		super.play(intent);
	}

	/**
	 * Because these overrides do nothing, the service reports no completion, progress, source
	 * change or lifecycle events to anything.
	 */
	@Override
	protected final void onPlaybackFinished() {}

	@Override
	protected final void onProgress(String filePath, long position) {}
	
	@Override
	protected final void onSourceChanged(String filePath) {}
	
	@Override
	protected final void onPlaybackStart() { }

	@Override
	protected final void onPlaybackEnd() { }

	@Override
	protected final void onPlaybackReset() { }

	@Override
	public final String getPlayAction() { return ACTION_PLAY; }
	@Override
	public final String getPauseAction() { return ACTION_PAUSE; }
	@Override
	public final String getStopAction() { return ACTION_STOP; }
	@Override
	public final String getSkipAction() { return ACTION_SKIP; }
	@Override
	public final String getRewindAction() { return ACTION_REWIND; }

	@Override
	final int getPlaybackKind() { return 1; }

	@Override
	final int getRepeatKind() { return REPEAT_KIND_WRAP; }
		
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind call creates a new LocalBinder wrapping this service instance.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and an action matching none of the constants falls through
		// without doing anything.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_PLAY.equals(action)) {
				play(intent);
			}
			else if(ACTION_PAUSE.equals(action)) {
				pause(true);
			}
			else if(ACTION_SKIP.equals(action)) {
				skip();
			}
			else if(ACTION_STOP.equals(action)) {
				stop();
			}
			else if(ACTION_REWIND.equals(action)) {
				rewind();
			}
			else if(ACTION_URL.equals(action)) {
				playUrl(intent);
			}	
			else if(ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			}
            else if(ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
		}
		// START_NOT_STICKY keeps the system from recreating the service after its process is
		// killed until a new start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);

		// For a title "Bell", the text becomes "Bell (" plus the playing string plus ")".
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                
		showNotification();
	}

	@Override
	void restoreState() {
		// Focus is requested only while not already Focused and when audioFocus exists. focusState
		// changes only if the request returns true, otherwise it keeps its earlier value.
		if(focusState != AudioFocus.Focused && audioFocus != null && audioFocus.requestFocus(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
			focusState = AudioFocus.Focused;
		}
	}
}
