/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist file and checks its age. EXPAND builds a new playlist from the current one plus
 * four string-array resources. SAVE writes the current playlist to a file. Each outcome goes out
 * as a broadcast with the default category, and each successful load or expand replaces the static
 * current playlist. Progress is kept both in the status field and in private shared preferences,
 * and a CANCEL intent is handled in onStartCommand by flagging the running loader and expander.
 */
package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197239_PlaylistManager extends IntentService {

	/**
	 * Private preferences file that holds only the STATUS entry; setStatus writes it and
	 * getPlaylistStatus reads it.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.jallalio.musicsongplayer.Audio197239.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent may be running on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and can still
	 * be read after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent; checked after a load, and before and after an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * take their STATUS extra from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio197239_PlaylistManager() {
		super("Audio197239_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so only a load's store is flagged cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME");
			// Default limit 86400000 ms is 24 hours; a value of 0 or less turns the age check off
			// in loadFile.
			final long maxMillisecs = intent.getLongExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L); 
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
			}
			else {
				final Playlist playlist = this.loadFile(fileName, maxMillisecs);
				// Cancellation is checked first because a cancelled load returns null with status
				// still LOADING, which would otherwise be sent as PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver that calls getCurrentPlaylist gets
						// this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing loaded, using whatever loadFile set, such
					// as STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever a previous LOAD, EXPAND or setCurrentPlaylist left in
			// currentPlaylist.
			final Playlist originalPlaylist = getCurrentPlaylist(); 
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			else {
				// Kept so each failure broadcast below can name the playlist that was being
				// expanded.
				final String originalPlaylistId = originalPlaylist.id;
				// Each of the four ids should name a string-array resource; the 0 default is not a
				// valid resource id.
				final int filesResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME");
				// A null fileName passes this test, so a save is still attempted and saveFile then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && 
					intent.getBooleanExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				final Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					playlist = null;
				}
				else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// A new expander for each intent; storing it in the field lets
						// onStartCommand and onDestroy cancel this one.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carry the original playlist's properties over to the expanded one
							expander.description = originalPlaylist.description;
							expander.location = originalPlaylist.location;
							expander.creator = originalPlaylist.creator;
							expander.image = originalPlaylist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
				// A cancel during expand is checked before the result, so a cancelled expansion is
				// never broadcast as expanded or stored in currentPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the original; the broadcast carries only
						// its id.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.saveFile(playlist, fileName);
					}
				}
				else if (!cancelled) {
					// A cancel before this intent was reported above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
				}
			}
		}
		else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null or empty FILENAME, or no current playlist, ends in ERROR_SAVING inside
			// saveFile.
			this.saveFile(currentPlaylist, intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * These static checks read the persisted status, so any ContextWrapper can use them without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getPlaylistStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getPlaylistStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getPlaylistStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string must be a PlaylistStatus constant
	 * name, as setStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus getPlaylistStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while an earlier intent is still being handled; the CANCEL intent
				// itself is still queued and does nothing in onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadFile(String fileName, long maxMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A file older than maxMillisecs (or dated in the future) is stale
					final long fileAgeMillisecs = currentTime - loader.timestamp;
					// With the default limit, a timestamp 25 hours before currentTime gives an age
					// of 90000000, which is over 86400000, so the file is STALE and null is
					// returned; a limit of 0 accepts any age.
					if (maxMillisecs > 0
							&& (fileAgeMillisecs < 0 || fileAgeMillisecs > maxMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void saveFile(
		Playlist playlist, 
		String fileName) {
		// Missing input is rejected up front, reporting ERROR_SAVING with the file name when there
		// is one.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save uses its own store in the loader field, so a CANCEL arriving in onStartCommand
		// can reach it.
		loader = new Playlist.PlaylistFileStore(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// SAVED is set before the broadcast so a receiver that checks getPlaylistStatus
			// already sees it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", fileName);
			this.sendBroadcast(broadcastIntent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers call setStatus first; a null file name or
	 * id is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}	
	
    /**
     * commit writes synchronously on this worker thread, so the new status is stored before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
		final SharedPreferences prefs = 
			getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, value.name());
				editor.commit();
			}
		}
	}
	
}
