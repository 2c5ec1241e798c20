package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service based on IntentService for loading, expanding, and saving
 * playlists. An IntentService has its own thread in which it runs its work.
 */
public class Audio197203_PlaylistManager extends IntentService {

	// The status of this IntentService (also persisted in
	// the app's SharedPreferences instance)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The name of the SharedPreferences file used by this class
	private static final String mPrivatePreferencesNameSpace = "com.jallalio.musicsongplayer.Audio197203.PlaylistManager";

	// Our playlist file store instance
	private volatile Playlist.PlaylistFileStore fileStore = null;

	// Our playlist expander instance
	private volatile Playlist.PlaylistExpander expander = null;

	// The current playlist
	private static Playlist currentPlaylist = null;

	// Boolean to cancel
	private volatile boolean cancelled = false;

	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance and is shared in-process. It is
		// replaced by setCurrentPlaylist and by a successful LOAD or EXPAND, and SAVE reads it.
		return currentPlaylist;
	}

	// Must create a default constructor
	public Audio197203_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio197203_PlaylistManager");
	}

	// This loads a playlist file
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Create playlist file store
		fileStore = new Playlist.PlaylistFileStore();

		if (fileStore != null) {
			try {
				// Load the file and initialize the playlist
				long now = System.currentTimeMillis();
				// now is read before the load, so the time the load takes does not add to the
				// file's age.
				fileStore.load(this, filename);

				// Check state of playlist file store
				if (!fileStore.isCancelled()) {
					// A cancelled load sets no status here and null is returned; the caller reports
					// it as cancelled. A failed load is an error.
					if (!fileStore.isFailed()) {
						// Get age of file
						long fileAgeMilliSecs = now - fileStore.timestamp;
						// Check age against supplied max age (unless this is -ve)
						if ((maxAgeMilliSecs > 0)
								&& ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMilliSecs))) {
							// Don't load stale playlist
							setStatus(PlaylistStatus.STALE);
						} else {
							// Load the playlist
							playlist = fileStore.toPlaylist(this);
							// Reached when maxAgeMilliSecs is 0 or less, so age is ignored. Also
							// reached when the age is from 0 to the limit, e.g. a 1 hour old file
							// against the 86,400,000 ms default.
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist not present
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for stale, missing, unreadable, cancelled or failed files; callers tell these apart
		// by the status.
		return playlist;
	}

	// This gets the status from the preferences
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Set default value
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus committed, so callers can query state without binding and
		// still see the last step after the service stops.
		SharedPreferences privatePrefs = contextWrapper.getSharedPreferences(
				mPrivatePreferencesNameSpace, Context.MODE_PRIVATE);
		if ((privatePrefs != null) && privatePrefs.contains("STATUS")) {
			// Stored names must match PlaylistStatus constants, since valueOf throws
			// IllegalArgumentException for any other string. Renaming a constant affects values
			// already persisted.
			status = PlaylistStatus.valueOf(privatePrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// This sets the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// This saves a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus
		// an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if (fileStore != null) {
				try {
					// Save the playlist data
					fileStore.save(this, filename);
					// Set only when save returns without throwing.
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			// Notify anyone who's listening that we've saved it
			Intent myIntent = new Intent();
			myIntent.setAction("com.jallalio.musicsongplayer.Audio197203."
					+ "PlaylistManager.broadcast.PLAYLIST_SAVED");
			myIntent.addCategory(Intent.CATEGORY_DEFAULT);
			myIntent.putExtra(
					"com.jallalio.musicsongplayer."
							+ "PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(myIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus must come first for the
			// broadcast to carry ERROR_SAVING.
			broadcastError(filename, null);
		}
	}

	// This sets the status to the preferences
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting so broadcastError, which reads the field, sees the
		// new value.
		this.status = status;
		SharedPreferences privatePrefs = getSharedPreferences(
				mPrivatePreferencesNameSpace, Context.MODE_PRIVATE);
		if (privatePrefs != null) {
			SharedPreferences.Editor privatePrefsEditor = privatePrefs.edit();
			if (privatePrefsEditor != null) {
				privatePrefsEditor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so getStatus in other
				// components sees the value once this returns.
				privatePrefsEditor.commit();
			}
		}
	}

	// Broadcast an error with the current status
	private void broadcastError(String filename, String playlistId) {

		// Send broadcast describing the error
		Intent myIntent = new Intent();
		myIntent.setAction("com.jallalio.musicsongplayer.Audio197203."
				+ "PlaylistManager.broadcast.ERROR");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(
				"com.jallalio.musicsongplayer."
						+ "PlaylistManager.extra.STATUS", status.name());
		// FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
		// optional.
		if (filename != null) {
			myIntent.putExtra("com.jallalio.musicsongplayer."
					+ "PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			myIntent.putExtra("com.jallalio.musicsongplayer."
					+ "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(myIntent);
	}

	// Returns true if playlistManager is busy expanding
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
	}

	// Returns true if playlistManager is busy loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Returns true if playlistManager is busy saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Called when the service is created
	@Override
	public void onCreate() {
		// Call superclass method
		super.onCreate();
	}

	// This is called to destroy the IntentService
	@Override
	public void onDestroy() {
		
		// If we're not currently saving, then see if the fileStore is busy,
		// and if it is, ask it to cancel
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING, so a save in progress is left to run to completion.
			if (fileStore != null) {
				if (fileStore.isRunning() || fileStore.isPending()) {
					fileStore.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
				}
			}
		}
		
		// If the expander is running, ask it to cancel
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}			
		}
		
		// Call superclass method
		super.onDestroy();
	}

	// This is called to handle an intent
	@Override
	protected void onHandleIntent(Intent intent) {

		// Check if this is null
		if (intent != null) {
			// Extract action from intent
			final String action = intent.getAction();
			if (("com.jallalio.musicsongplayer.Audio197203."
					+ "PlaylistManager.action.LOAD").equals(action)) {
				// Persisted before the extras are read, so isLoadingOrExpanding is true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.jallalio.musicsongplayer."
								+ "PlaylistManager.extra.FILENAME");
				// Get the max age of file (default is 1 day)
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.jallalio.musicsongplayer."
								+ "PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				// The max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms. Sending 0 or less
				// turns off the age check in loadPlaylist.
				Playlist playlist = null;
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// If loading was cancelled, then send a cancelled
					// broadcast instead of a loaded broadcast
					if ((cancelled) || 
							((fileStore != null) && (fileStore.isCancelled())) 	
					     ||	((expander != null) && (expander.isCancelled()))) {
						// Cancel flags are checked after the load, so a cancel during the load
						// wins over a playlist that did load. An expander left from an earlier
						// EXPAND in this instance also counts.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// currentPlaylist is replaced only on success; stale, missing or failed
						// loads keep the previous one.
						if (playlist != null) {
							// Send broadcast containing the playlist
							if (playlist != null) {
								Intent myIntent = new Intent();
								myIntent.setAction("com.jallalio.musicsongplayer."
										+ "Audio197203."
										+ "PlaylistManager.broadcast.PLAYLIST_LOADED");
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sendBroadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								myIntent.putExtra("com.jallalio.musicsongplayer."
												+ "PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(myIntent);
							}
						} else {
							// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent myIntent = new Intent();
							myIntent.setAction("com.jallalio.musicsongplayer."
									+ "Audio197203."
									+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							myIntent.putExtra("com.jallalio.musicsongplayer."
											+ "PlaylistManager.extra.STATUS",
									status.name());
							myIntent.putExtra(
									"com.jallalio.musicsongplayer."
											+ "PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(myIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (("com.jallalio.musicsongplayer.Audio197203."
					+ "PlaylistManager.action.EXPAND").equals(action)) {
				// EXPAND takes currentPlaylist as its source, so a playlist must be loaded or set
				// first. Otherwise this ends in ERROR_EXPANDING with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				boolean ok = true;
				// Get the current playlist (this is the
				// abstract playlist to expand !)
				Playlist abstractPlaylist = currentPlaylist;
				if (abstractPlaylist != null) {
					String abstractPlaylistId = abstractPlaylist.id;
					Playlist playlist = null;
					// Get the resource IDs of the item files, titles,
					// descriptions, and track types
					String[] itemFiles = null;
					String[] itemTitles = null;
					String[] itemDescriptions = null;
					String[] itemTrackTypes = null;
					// All four resource ids must be supplied; a missing extra defaults to 0 and is
					// passed to getStringArray as is.
					int filesResId = intent.getIntExtra("com.jallalio.musicsongplayer."
							+ "PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jallalio.musicsongplayer."
							+ "PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.jallalio.musicsongplayer."
									+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jallalio.musicsongplayer."
									+ "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jallalio.musicsongplayer."
							+ "PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename with the flag true still
					// reaches savePlaylist, which ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(
									"com.jallalio.musicsongplayer."
											+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// Set by a CANCEL handled in onStartCommand before this intent started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, abstractPlaylist.id);
						ok = false;
					} else {
						if (abstractPlaylist != null) {
							// Extract track details from the resources
							Resources resources = getResources();
							if (resources != null) {
								// Create the expander instance
								expander = new Playlist.PlaylistExpander(
										abstractPlaylist.id,
										abstractPlaylist.name);
								if (expander != null) {
									// Get the string arrays
									itemFiles = resources
											.getStringArray(filesResId);
									itemTitles = resources
											.getStringArray(titlesResId);
									itemDescriptions = resources
											.getStringArray(descriptionsResId);
									itemTrackTypes = resources
											.getStringArray(trackTypesResId);															

									// Need to set up more playlist properties
									// on the expander
									expander.title = abstractPlaylist.title;
									expander.description = abstractPlaylist.description;
									expander.author = abstractPlaylist.author;
									expander.version = abstractPlaylist.version;

									// Expand the playlist
									playlist = expander
											.expand(itemFiles, itemTitles, itemDescriptions, itemTrackTypes)
											.build();
									ok = (playlist != null) ? true : false;			
								} else {
									ok = false;
								}
							} else {
								ok = false;
							}
						} else {
							ok = false;
						}
					}
					// The expander may have been cancelled while it was
					// expanding the playlist
					if ((expander != null) && (expander.isCancelled())) {
						// A cancel during the expansion takes priority over any playlist it
						// produced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, abstractPlaylistId);
					} else {
						if (ok) {
							// EXPANDED is set before the broadcast. A following save moves the
							// status on to SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// Send broadcast containing the playlist
							if (playlist != null) {
								Intent myIntent = new Intent();
								myIntent.setAction("com.jallalio.musicsongplayer."
										+ "Audio197203."
										+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								myIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the abstract one as the current
								// playlist.
								currentPlaylist = playlist;
								myIntent.putExtra("com.jallalio.musicsongplayer."
												+ "PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(myIntent);
							}
							// Save it if asked to do so
							if (saveAfterExpanding) {
								// playlist is non-null here because ok is true only when it is.
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							// A cancel before this intent was reported above.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, abstractPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.jallalio.musicsongplayer.Audio197203."
					+ "PlaylistManager.action.SAVE").equals(action)) {
				// A null currentPlaylist or filename turns this into ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.jallalio.musicsongplayer."
								+ "PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if (("com.jallalio.musicsongplayer.Audio197203."
					+ "PlaylistManager.action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Handles the cancel action as soon as it arrives, rather than
	// waiting for it to reach the front of the queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as intents arrive, while onHandleIntent runs queued intents
			// one at a time. cancelled is volatile so the worker sees it, and it is never reset,
			// so later intents in this instance also see it.
			if (("com.jallalio.musicsongplayer.Audio197203."
					+ "PlaylistManager.action.CANCEL").equals(action)) {
				// Cancel any file store work or expanding
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy runs after this and repeats the cancel requests, except that a file
				// store save is left alone.
				stopSelf();
			}
		}
		// CANCEL is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
