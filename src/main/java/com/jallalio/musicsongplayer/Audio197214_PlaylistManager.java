/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is saved in SharedPreferences and each outcome is announced by broadcast. A
 * load reads a file through PlaylistFileStore and, if it is young enough, becomes the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and may then save it, while a save writes currentPlaylist to a file. CANCEL is caught
 * in onStartCommand so it acts at once, and the worker checks the flag and task states after its
 * work.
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

/**
 * currentPlaylist is static, so it outlives each service instance; the task, flag and status
 * fields belong to the running instance only.
 */
public class Audio197214_PlaylistManager extends IntentService {
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// Load / expand / save task objects
	private volatile Playlist.PlaylistFileStore loadTask = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask = null;
	
	// Any background processing cancelled?
	private volatile boolean cancelled = false;
	
	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Chain for IntentService
	public Audio197214_PlaylistManager() {
		// The name passed up is used for the IntentService worker thread.
		super("Audio197214_PlaylistManager");
	}
	
	// Getters
	static Playlist getCurrentPlaylist() {
		// Returns null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	// Load playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new store replaces any earlier one, so a CANCEL or onDestroy reaches this load.
		loadTask = new Playlist.PlaylistFileStore();
		if (loadTask != null) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gets NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is taken before reading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// If the store was cancelled but did not fail, no status is written here and it
				// stays LOADING; onHandleIntent then reports CANCELLED_LOADING.
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					// Playlist file opened OK
					long age = now - loadTask.timestamp;
					// A maxAgeMillis of zero or less turns the age test off. With the default of
					// 86,400,000 and a file stamped 90,000,000 ms ago, the playlist is STALE and
					// stays null; a stamp in the future also gives STALE.
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						// Too old
						writeStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loadTask.toPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loadTask.isFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// Playlist file not found
				writeStatus(PlaylistStatus.NOT_FOUND);					
			}
			catch (IOException ioe) {
				// Error occurred while trying to read playlist file
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null for every outcome except FRESH; the reason is left in status.
		return playlist;
	}
	
	// Read / write status
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This uses the same preferences file and key as writeStatus, so any component with a
		// ContextWrapper can read the state even after the service has stopped.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.jallalio.musicsongplayer.Audio197214.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name, which writeStatus ensures;
			// valueOf throws for any other name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		// A later SAVE writes whatever playlist was set here.
		currentPlaylist  = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast,
		// and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			writeStatus(PlaylistStatus.SAVING);
			// Kept in loadTask so CANCEL can reach the writer; onDestroy skips it while SAVING.
			loadTask = new Playlist.PlaylistFileStore(playlist);
			if (loadTask != null) {
				try {
					// Write the playlist file
					loadTask.save(this, filename);
					// Write status to shared preferences
					writeStatus(PlaylistStatus.SAVED);
					// Broadcast that saved
					Intent broadcast = new Intent();
					broadcast.setAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", filename);
					// Receivers learn which file was written from the FILENAME extra.
					sendBroadcast(broadcast);
				}
				catch (IOException ioe) {
					// Error saving file
					ioe.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	private void writeStatus(PlaylistStatus newStatus) {
		// The field is set first so that broadcastError and onDestroy on this instance see the new
		// state. commit writes at once, so readStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.jallalio.musicsongplayer.Audio197214.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	// Broadcast error status
	private void broadcastError(String failedFilename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so each caller runs writeStatus before broadcastError
		// to send the right reason.
		error.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS", status.name());
		if (failedFilename != null) error.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", failedFilename);
		if (playlistId != null) error.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
	
	// Utility methods for other clients
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This checks the saved status, not a live task, so it reports whatever was written last.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Lifecycle
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {		
		// While SAVING the file store is left to finish. Otherwise a running or pending load is
		// stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			// Kill load task, unless saving
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Check action
		if (intent != null) {
			String action = intent.getAction();
			
			// ACTION_LOAD
			if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
				if (filename != null && !"".equals(filename)) {			
					// Load the playlist file
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check not cancelled
					if (!cancelled && (loadTask == null || !loadTask.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						// Reached only if the cancel flag is clear, the loader was not
						// cancelled, and no expander was cancelled.
						if (playlist != null) {
							// Broadcast it
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// calling getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// Broadcast the fact that not loaded
							Intent broadcast = new Intent();
							broadcast.setAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Cancelled
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						// The error broadcast carries CANCELLED_LOADING as its STATUS extra.
						broadcastError(filename, null);
					}
				}
				else {
					// No filename, or empty filename
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// ACTION_EXPAND
			else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				// Expand current playlist as required
				Playlist original = currentPlaylist;
				// playlistId stays null when there is no current playlist, so that error broadcast
				// has no PLAYLIST_ID.
				Playlist expanded = null;
				String playlistId = null;
				if (original != null) {
					playlistId = original.id;
					// Callers must supply all four resource ids; getStringArray throws
					// Resources.NotFoundException for an id it cannot find, such as the default 0.
					int filesResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME");
					// A missing filename passes the empty-string test, so with the flag set
					// savePlaylist gets null and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));				
					// Check cancelled
					if (cancelled) {
						// Cancelled
						expanded = null;
						// A cancel that arrived before this intent is reported here, and the later
						// !cancelled test keeps it from being reported again as ERROR_EXPANDING.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else if (original != null) {
						// Expand it
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and required entries from the original,
							// then copies its resource, caption, source and type before expand and
							// build make the new playlist.
							expandTask = new Playlist.PlaylistExpander(original.id,
									original.requiredEntries);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandTask.resource = original.resource;
								expandTask.caption = original.caption;
								expandTask.source = original.source;
								expandTask.type = original.type;
								expanded = expandTask
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Any error?
					if (expandTask != null && expandTask.isCancelled()) {
						// Expanding was cancelled
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (expanded != null) {
						
						// Write status
						writeStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast it
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, and
							// receivers are given only its id.
							currentPlaylist = expanded;
							broadcast.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						
						// Save if required
						if (save) {
							// Saving comes after the EXPANDED broadcast; savePlaylist then moves
							// the status through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled) {
						// Error expanding (a cancel before this intent was reported above)
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Original playlist was null
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// ACTION_SAVE
			else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist may replace SAVING with ERROR_SAVING straight away if there is no
				// current playlist or filename.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME"));
			}
			
			// ACTION_CANCEL
			else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand() below
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle ACTION_CANCEL here since onHandleIntent() won't get a call
		// until all other pending intents are completed
		if (intent != null) {
			String action = intent.getAction();
			if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so the flag
				// and task states change while the worker may still be busy.
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf ends the service, so onDestroy runs as well. The CANCEL intent is still
				// passed to super, and onHandleIntent ignores it.
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
