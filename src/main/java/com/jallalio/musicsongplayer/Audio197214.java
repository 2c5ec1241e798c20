/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with
 * AudioCacheService handling downloads and cached files. The playlist is either built at once from
 * four resource arrays or, when it is expandable, loaded or expanded by the
 * Audio197214_PlaylistManager service, which hands the result back through a static field and a
 * broadcast. onStart binds both services and registers three broadcast receivers; onStop saves the
 * playlist, unbinds and unregisters them. audioService and cacheService stay null until their
 * connections report in. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the local and the service playlist, while context menu actions fetch track info into a
 * dialog and set a track as ringtone, notification or alarm sound once the needed permissions are
 * granted.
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
 * Acts as the click listener for the transport and indicator buttons and as the list adapter's
 * play and context menu callback, so rows and buttons all route into the same playTrack and
 * service-intent paths below.
 */
public class Audio197214 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.PlayRequestListener, AudioListAdapter.ContextMenuCreator {

	@Override
	protected void setContentView() {
		// audio_main must provide the views looked up by id later: the music_controls stub,
		// recycler, seekbar, track_title and the time views.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding is raised before bindService, so a later onStart or playTrack does not
		// bind a second time while the connection is pending; serviceBinding is only lowered in
		// onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.jallalio.musicsongplayer.audio.action.START", null, this,
					AudioService.class);
			// The bind intent carries the START action and player type 0; the same type is sent
			// with the play button's intent in onClick.
			i.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound inside the same guarded block, so it is bound and
			// released together with the audio service.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is non-null exactly while its receiver is registered: onStop
		// unregisters and nulls it, so this check keeps a receiver from being registered twice
		// across repeated starts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.TRACK_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jallalio.musicsongplayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here;
		// startLoadPlaylist and expandPlaylist rely on this receiver to pick up their outcome.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService is still null, so this only disables the seek bar;
		// audioConnection calls updateSeekBar again once the service is connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved while currentPlaylist is still set, and only when it is expandable
		// and the manager reports no save or expansion under way.
		if (playlistExpandable && !Audio197214_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			// cancel(true) may interrupt the background loop, which also polls isCancelled before
			// each item.
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// A bind still waiting for its connection, or one whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached title and seek bar views makes updateSeekBar look them up again and,
		// because titleView is null, rewrite the track title from the service on the next start.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a spinner requested before the menu existed is
		// not shown later.
		hideProgressIndicator();
	}

	/**
	 * The playlist is not put in the intent: it is handed over through the manager's static
	 * setCurrentPlaylist, which is called before startService so it is in place when the request
	 * is handled. Only the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.SAVE",
				null, this, Audio197214_PlaylistManager.class);
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", "Audio197214_playlist.json");
		Audio197214_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(i);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleModeMenu = item.getSubMenu();
			if (shuffleModeMenu != null) {
				item = shuffleModeMenu.findItem(
						(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatModeMenu = item.getSubMenu();
			if (repeatModeMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = repeatModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Written to the activity's own preferences (getPreferences), separate from the EXTRA_PACKAGE
	 * file that holds the modes. Nothing is saved before onCreate has created the layout manager.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, for example an empty list, NO_POSITION (-1) is stored as
			// 0 so refreshPlaylistList scrolls to the top.
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			SharedPreferences customPrefs = getPreferences(Context.MODE_PRIVATE);
			if (customPrefs != null) {
				SharedPreferences.Editor prefs = customPrefs.edit();
				if (prefs != null) {
					prefs.putInt("listIndex", visibleIndex);

					if (currentPlaylist != null) {
						prefs.putString("playerState", currentPlaylist.playbackState.name());
						prefs.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					// commit() writes synchronously, so the values are on disk before this method
					// returns.
					prefs.commit();
				}
			}
		}
	}

	/**
	 * maxAgeMilliseconds travels to the manager as MAX_AGE_MILLISECS; callers here pass 86400000,
	 * which is 24 hours, or 0 when track info is being restored.
	 */
	private void startLoadPlaylist(long maxAgeMilliseconds) {
		Intent i = new Intent("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.LOAD",
				null, this, Audio197214_PlaylistManager.class);
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", "Audio197214_playlist.json");
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);

		// infoItem is saved only while a fetch is pending; onCreate reads it back and treats a
		// non-null value as a track info request to restore.
		if (infoItem != null) {
			state.putParcelable("GettingTrackInfo", infoItem);
		}

		// These keys must match the ones read in onCreate, including the spelling of LastBad7Html.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// TrackInfoScrollY is not written and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// The progress and refresh flags are saved so onCreateOptionsMenu can rebuild the refresh
		// item and spinner after recreation.
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is re-synced on restart: an EXPANDED status makes it expand
		// again, SAVED reloads with a one-day maximum age, and any other status leaves the current
		// list as it is.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio197214_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; with lastBadHtml null every
	 * non-null uri counts as new. onPrepareDialog uses it to choose between downloading stream
	 * info and showing the item directly.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	private void expandPlaylist() {
		// The intent is built on the application context, and the playlist handed over through
		// setCurrentPlaylist has no tracks yet: the manager receives the four resource array ids
		// and the file name, and is asked to save the result.
		Intent i = new Intent("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio197214_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The id, source, modes and class name are set as in onCreate's non-expandable path.
		expander.id = "Audio197214/playlist_670741_612854_197214";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio197214_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio197214_track_files);
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio197214_track_titles);
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio197214_track_descriptions);
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio197214_track_types);
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME", "Audio197214_playlist.json");
		i.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The spinner is cleared again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives
		// in PlaylistManagerReceiver.
		showProgressIndicator();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		// onCreateContextMenu adds each item with the action as group id and the track index as
		// item id, so id is the playlist index of the pressed row; -1 is passed to super.
		int id = item.getItemId();
		if (id != -1) {
			AudioItem audioItem;
			switch(item.getGroupId()) {
				// Play and resume both start the track from the beginning through playTrack, which
				// sets startPosition to 0.
				case CTX_MENU_PLAY :
					playTrack(id);
					break;
				case CTX_MENU_RESUME :
					playTrack(id);
					break;
				case CTX_MENU_STOP :
					// Stop is only sent when the service holds this same playlist and the row is
					// its current track; on any other row nothing happens.
					if (audioService != null) {
						if (currentPlaylist != null && (currentPlaylist.isSameAs(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(id))) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CTX_MENU_PAUSE :
					// As with stop, pause only acts on the service's current track of this
					// playlist.
					if (audioService != null) {
						if (currentPlaylist != null && (currentPlaylist.isSameAs(audioService.getPlaylist())
								&& currentPlaylist.isCurrentIndex(id))) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CTX_MENU_SEEK_TO_START :
					// On the playing track the service seeks to 0 and the cached progress is
					// reset; on any other row only the cached progress for its uri is reset, which
					// needs the cache service. The list is redrawn only when something changed.
					if (audioService != null && currentPlaylist != null) {
						boolean changed = false;
						if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(currentPlaylist.getTrackUri(id), 0);
							}
							changed = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(currentPlaylist.getTrackUri(id), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CTX_MENU_TRACK_INFO :
					// The item is stored in infoItem before showDialog, because onPrepareDialog
					// reads infoItem to decide which fetch to start.
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							infoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CTX_MENU_DOWNLOAD_AND_PLAY :
					// Only cacheable, non-live items are downloaded. With the cache service bound
					// the call is direct; otherwise a DOWNLOAD intent starts the service with
					// AUTOPLAY true. The last download argument differs from CTX_MENU_DOWNLOAD's
					// in the same way the AUTOPLAY extra does.
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri,
												false, true);
									} else {
										Intent service = new Intent(
												"com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										service.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI",
												audioItem.uri);
										service.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", true);
										startService(service);
									}
								}
							}
						}
					}
					break;
				case CTX_MENU_DOWNLOAD :
					// Same checks and fallback as download-and-play, with AUTOPLAY false.
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri,
												false, false);
									} else {
										Intent service = new Intent(
												"com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										service.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI",
												audioItem.uri);
										service.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", false);
										startService(service);
									}
								}
							}
						}
					}
					break;
				case CTX_MENU_CANCEL_DOWNLOAD :
					// Cancelling needs the bound cache service; without it nothing happens.
					if (currentPlaylist != null && cacheService != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CTX_MENU_DELETE_FILE :
					// Deletion falls back to a DELETE intent when the cache service is not bound,
					// like the download cases.
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent service = new Intent(
										"com.jallalio.musicsongplayer.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI",
										audioItem.uri);
								startService(service);
							}
						}
					}
					break;
				case CTX_MENU_RINGTONE :
					// With write-settings access already granted, the flow goes straight to the
					// storage permission check; otherwise a dialog first sends the user to the
					// system write-settings screen and onActivityResult resumes from there. Both
					// paths record the request code and index in pendingRequestCode and
					// pendingItemIndex.
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestPermissionForItem(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, id);
						}
					}
					break;
				case CTX_MENU_NOTIFICATION_SOUND :
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestPermissionForItem(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, id);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, id);
						}
					}
					break;
				case CTX_MENU_ALARM_SOUND :
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestPermissionForItem(REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND, id);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND, id);
						}
					}
					break;
				case CTX_MENU_SHARE :
					// The share text is built from the pressed row, not from what the service is
					// playing; with no playlist or no item a toast is shown and nothing is sent.
					if (showShareMenu) {
						Intent sendIntent = null;
						if (currentPlaylist != null) {
							audioItem = currentPlaylist.getItem(id);
							if (audioItem != null) {
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											ThemeHelper.getAppTitle(this, themeColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Audio197214.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio197214.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				default :
					// An unknown group is passed to super and its result returned directly,
					// skipping handled = true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void playTrack(int index) {
		// The playlist index is set first, so the playlist's current index changes even when no
		// service is connected and nothing is played.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		// The item is taken from the adapter rather than the playlist; a null item means no play
		// request is sent.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null) {
			// Playing needs a connected service: it gets this playlist, starts at position 0
			// without auto-resume, and receives the index as TRACK_INDEX.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX", index);
				startService(i);
				// Clearing titleView makes the next updateSeekBar rewrite the title from the
				// service.
				titleView = null;
				// If the connection was lost, the play intent itself is used to bind again;
				// otherwise the seek bar is refreshed straight away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists (needRefreshAction). Holding it
		// in refreshItem lets showProgressIndicator swap in the spinner, and a spinner requested
		// before the menu existed (startProgressWhenReady) is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		Intent i;
		switch(item.getItemId()) {
			case R.id.share :
				String text = "";
				// A prepared service supplies the text unless it reads no_track, and a live stream's
				// URL is appended. Without a prepared service, the playlist's current item is used
				// if there is one.
				if (this.audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
						text = getNowPlayingText(currentPlaylist.getCurrentItem());
					}
				}
				// With no usable text, listening_to is filled with the app's title instead.
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							ThemeHelper.getAppTitle(this, themeColor));
				}
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
				handled = true;
				break;
			case R.id.stop:
				// The stop item sends the stop action whatever playlist the service holds.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.repeat_mode_off :
				// Repeat items are only handled while a playlist exists; otherwise they fall
				// through to super.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single :
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all :
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// The shuffle items apply the mode but leave handled false, so
			// super.onOptionsItemSelected also sees them.
			case R.id.shuffle_mode_on :
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off :
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.refresh :
				// Refresh saves the list position first, then rebuilds the playlist from resources
				// through the manager.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
			case R.id.goto_current_track :
				// This item only shows a toast; it does not scroll the list.
				Toast.makeText(Audio197214.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, redraws the indicator and
	 * list, persists the mode under PLAYLIST_MODE (which getPlaylistMode reads first) and shows
	 * the optional description as a toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String description) {
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// After onServiceConnected both fields can refer to the same playlist object; a
				// service playlist with the same tracks as currentPlaylist is not shuffled a
				// second time. Without a local playlist the service's is always shuffled.
				if (currentPlaylist != null) {
					if (!servicePlaylist.hasSameTracks(currentPlaylist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		SharedPreferences customPrefs = getSharedPreferences(EXTRA_PACKAGE, MODE_PRIVATE);
		if (customPrefs != null) {
			SharedPreferences.Editor prefs = customPrefs.edit();
			if (prefs != null) {
				prefs.putString("PLAYLIST_MODE", mode.name());
				prefs.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// getString has a non-null default, so mode is only null when the preferences object is
		// null; the playlist, then the service, then OFF are fallbacks for that case. A stored
		// name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
		SharedPreferences customPrefs = getSharedPreferences(EXTRA_PACKAGE, MODE_PRIVATE);
		if (customPrefs != null) {
			String strMode = customPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(strMode);
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode mode = null;

		// Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
		// default.
		SharedPreferences customPrefs = getSharedPreferences(EXTRA_PACKAGE, MODE_PRIVATE);
		if (customPrefs != null) {
			String strMode = customPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(strMode);
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.playlistMode;
			} else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				} else {
					mode = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		// The service is told first, then the local playlist, the indicator and the REPEAT_MODE
		// preference; getRepeatMode reads that preference first, so it is the value that survives
		// a restart.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences customPrefs = getSharedPreferences(EXTRA_PACKAGE, MODE_PRIVATE);
		if (customPrefs != null) {
			SharedPreferences.Editor prefs = customPrefs.edit();
			if (prefs != null) {
				prefs.putString("REPEAT_MODE", mode.name());
				prefs.commit();
			}
		}

		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return(false);
	}

	@Override
	protected boolean isParentReachable() {
		return(parentReachability.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Audio");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {

		// -1 means no swatch color, and the controls keep their background.
		if (swatchColor != -1){
			this.swatchColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		// A themeColor of -1 makes applyTheme derive the foreground from the toolbar theme
		// instead.
		applyTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197214_activity_title);

		// music_controls is first a ViewStub; once inflated, the same id is looked up as a
		// LinearLayout in onToolbarSwatchReady.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of replacing it with one set on the
			// stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}


		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme color as not yet resolved.
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}

		boolean trackInfoPreviouslyRequested = false;
		// Restores what onSaveInstanceState wrote; a saved status text is shown straight away,
		// before any service connects.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending fetch (infoItem) and an open dialog both count as a previous request; the
			// load below then passes a maximum age of 0.
			trackInfoPreviouslyRequested = infoItem != null || showingTrackInfo;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// pendingPlay starts false on every creation, so neither the list refresh nor the
		// service connection auto-plays track 0.
		pendingPlay = false;

		// While the manager is already loading or expanding, no new request is made here and the
		// outcome is left to PlaylistManagerReceiver.
		if (!Audio197214_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio197214_track_types,
					R.array.Audio197214_track_files);
			if (playlistExpandable) {
				// needRefreshAction keeps the refresh item in the options menu.
				needRefreshAction = true;

				// A cached playlist is only accepted when no track info is being restored.
				startLoadPlaylist(
						!showingTrackInfo && !trackInfoPreviouslyRequested ?
								86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built here on the main thread from the
				// four resource arrays and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio197214/playlist_670741_612854_197214";
				expander = expander.addTracks(this,
						R.array.Audio197214_track_files,
						R.array.Audio197214_track_titles,
						R.array.Audio197214_track_descriptions,
						R.array.Audio197214_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playlistMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				currentPlaylist = expander.build();
				refreshPlaylistList();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio197214_track_types,
						R.array.Audio197214_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, or defers it until the menu is created.
			if (Audio197214_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyTheme to take the colors from the toolbar theme.
		applyTheme(-1);
	}

	private void applyTheme(int defaultForegroundColor) {
		// With -1, foregroundColor becomes the toolbar theme's primary text color; if that theme
		// attribute resolves to 0, foregroundColor keeps its previous value.
		if (defaultForegroundColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			foregroundColor = defaultForegroundColor;
		}

		// indicatorColor starts as the foreground and, with a toolbar theme, becomes its secondary
		// text color; indicators for an off mode use it, and an on mode uses foregroundColor.
		indicatorColor = foregroundColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					foregroundColor);
		}

		// Transport buttons and time texts get the foreground color; the shuffle and repeat
		// indicators start with indicatorColor until updateShuffleIndicator and
		// updateRepeatIndicator recolor them.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// These are managed dialogs: onCreateDialog runs once per id and the dialog is reused,
		// while onPrepareDialog runs before every show. removeDialog discards one, so the next
		// showDialog creates it again.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so updateTrackInfoViews and onSaveInstanceState can reach
				// its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio197214.this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Closing by OK or cancel clears showingTrackInfo, so the dialog
								// is no longer recorded as open in the saved state.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog; when no fetch
						// is running nothing is cleared and the dialog stays created for reuse.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return(dialog);
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields. Before the dialog is first
	 * created there are no views, and nothing is done.
	 */
	void updateTrackInfoViews() {
		// Each section is shown only for a non-empty value. Artist, album and year are empty after
		// showTrackInfo (a live stream); for an asset or a file they come from its tags.
		if (trackInfoView != null) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View divider = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so it runs after the dialog has been laid out; scrolling before
						// the content has a height would be clamped to the top.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (divider != null) {
					divider.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The info dialog is only filled while showingTrackInfo is set and its view exists.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks a fetch from the item's kind: a live stream is downloaded by uri through
			// DownloadListener, an asset is read from an AssetFileDescriptor, and anything else by
			// uri through TrackInfoFileTask. Each running task is stored in infoTask so the cancel
			// listener and onDestroy can cancel it.
			final AudioItem audioItem = infoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A uri equal to lastBadHtml is not downloaded again; the item is shown
					// through Audio197214_ShowTrackInfoTask instead.
					if (isNewHtml(audioItem.uri)) {
						infoItem = audioItem;
						DownloadListener remoteTask = new DownloadListener(new Audio197214_TrackDownloadListener(this, audioItem));
						infoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					} else {
						handler.post(new Audio197214_ShowTrackInfoTask(this, audioItem));
					}
				} else {
					infoItem = audioItem;
					TrackInfoListener listener = new Audio197214_TrackInfoLoadedListener(this, audioItem);

					if (audioItem.isAsset()) {
						TrackInfoAssetTask assetTask = new TrackInfoAssetTask(listener);
						infoTask = assetTask;
						try {
							String filename = audioItem.uri;
							String folder = currentPlaylist.folder;
							// The playlist folder prefixes the asset name: folder "audio" and uri
							// "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the uri
							// unchanged.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// failure task is posted rather than run inside onPrepareDialog.
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new Audio197214_TrackInfoFailedTask(this));
							}
						}
					} else {
						TrackInfoFileTask fileTask = new TrackInfoFileTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog removes
				// itself; the removal is posted so it runs after showDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							if(handler != null) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
			}
		}
	}

	void showTrackInfo(final AudioItem audioItem, final DownloadResult trackInfo) {

		// Pending task state is cleared at once; the dialog swap and field updates are posted to
		// the handler, so they run on the main thread.
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with DownloadResult.empty(); only a real result fills
					// in the song title and the server block.
					if (trackInfo != null && trackInfo != DownloadResult.empty()) {
						String newline =  System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line:
						// "Radio" and "Song" give "Radio", an empty line, then "Song".
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// serverStatus 0 reads as offline and any other value as online; the
						// listener counts and bitrate fill the following lines.
						trackInfoShoutcast =
								(trackInfo.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
										newline +
										getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
										newline +
										getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
										newline +
										getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
										newline +
										getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so their sections are hidden; the
					// description comes from the playlist item and the scroll position resets to
					// 0.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog only
					// fills the views while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished fetch, as showTrackInfo does, so onDestroy and the cancel listener find
	 * no task.
	 */
	void clearLoadingState() {
		infoTask = null;
		infoItem = null;
	}

	/**
	 * A newly shown track info dialog starts at the top; the fields and showingTrackInfo are left
	 * as they are.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// A fetch still running when the activity is destroyed is cancelled.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;

		// audioService is only dropped here; onStop unbinds but keeps the reference.
		audioService = null;
	}

	@Override
	protected void onPause(){
		super.onPause();

		// Saving on every pause keeps the list position and playback state current for
		// refreshPlaylistList after a restart.
		savePreferences();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onClick(View v) {
		if (v != null){
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts its current index, or 0 with
				// no playlist, from position 0.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					i.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					i.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
					startService(i);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service as rewind
				// and skip actions; otherwise only the local playlist's index moves and the list
				// is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio197214.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio197214.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes based on the persisted mode,
				// with a toast naming the new state.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so quick toggles replace the text on screen
			// instead of stacking one toast per tap.
			if (toast == null) {
				toast = Toast.makeText(Audio197214.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void refreshPlaylistList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The adapter is created once, with the activity passed three times since it also
				// implements both adapter callback interfaces; later calls only swap the playlist.
				recyclerView.setAdapter(new AudioListAdapter(
						this, this, this, currentPlaylist,
						R.layout.audio_list_row_audio197214));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			SharedPreferences customPrefs = getPreferences(Context.MODE_PRIVATE);
			if (customPrefs != null) {
				// The list returns to the row saved by savePreferences, or row 0 when none was
				// saved.
				int listIndex = customPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// With pendingPlay set, track 0 starts when the service is stopped, or paused on
			// another playlist. The flag is cleared either way.
			if (pendingPlay && (currentPlaylist != null) && (audioService != null)) {
				boolean playlistMatchesService = currentPlaylist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * Hands the playlist to the service, keeping the service's current track
	 * when it is already playing the same playlist.
	 */
	private void syncWithServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// A service playlist that already matches currentPlaylist needs no index change. A
				// different one only counts if it isSameAs the given playlist; otherwise the
				// method returns before touching the service.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise that item is looked up in the given playlist, first as an
					// item, then by uri, so a track still found only by its uri keeps its place.
					if (serviceIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							serviceIndex = playlist.indexOf(current);
							if (serviceIndex == -1) {
								serviceIndex = playlist.indexOfUri(current.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					// An index of -1, or any index not valid for the playlist, leaves the
					// playlist's own current index.
					if (playlist.isValidIndex(serviceIndex)) {
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				// The playback state is copied whenever the service has a playlist.
				playlist.playbackState = audioService.getState();
			}

			// Reached when the service playlist is the same one or was absent; the given playlist then
			// becomes the service's playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and a playlist exist and isSameAs matches them; every
		// AudioServiceReceiver update depends on it.
		return((this.audioService != null) &&
				(this.currentPlaylist != null) &&
				(this.currentPlaylist.isSameAs(this.audioService.getPlaylist())));
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// It is only enabled when the service plays this playlist; otherwise it is disabled
			// and the rest is skipped.
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max, progress and the time texts use the service's duration and position; -1
					// from either means unknown and shows 0:00.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, seekBarUpdater is posted for one second later and keeps
					// reposting itself while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek: setProgress calls from this class report fromUser false,
				// so they never feed back into seekTo. The time text follows the drag even when
				// the service plays another playlist.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							public void onStartTrackingTouch(SeekBar seekBar) {}

							public void onStopTrackingTouch(SeekBar seekBar) {}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the title so onSaveInstanceState can save it and AudioServiceReceiver
		// can compare it with no_track.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// Shuffle on keeps the current drawable and takes foregroundColor; sequential, or any
			// other mode, resets the plain shuffle icon in indicatorColor.
			switch (mode) {
				case SEQUENTIAL :
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					imageButton.setColorFilter(foregroundColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF both use the plain
			// repeat icon, told apart by foregroundColor versus indicatorColor.
			switch (mode) {
				case OFF :
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(foregroundColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(foregroundColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button appears only when the service reports playing and it plays this
		// playlist; exactly one of the two buttons is visible after each call.
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPlayRequested(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Items are only added for a valid index. Each uses the action constant as group id and
		// the index as item id, which onContextItemSelected reads back. The ringtone entry is also
		// hidden on devices without telephony.
		if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(index))) {
			AudioItem item = this.currentPlaylist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CTX_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneMenu && isPhoneDevice()) {
				menu.add(CTX_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationMenu) {
				menu.add(CTX_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmMenu) {
				menu.add(CTX_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareMenu) {
				menu.add(CTX_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private String getTypeName(int type) {
		String title;
		// Maps a RingtoneManager type to its display name for toasts; any other type throws
		// IllegalArgumentException.
		switch(type) {
			case TYPE_RINGTONE :
				title = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION :
				title = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM :
				title = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(title);
	}

	private void setRingtone(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a telephony device for the ringtone type. The first failing check shows a
		// toast and the request stops there.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.currentPlaylist != null) {
				AudioItem item = null;
				if (this.currentPlaylist.isValidIndex(index)) {
					item = this.currentPlaylist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio197214.this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && type == TYPE_RINGTONE) {
							Toast.makeText(Audio197214.this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// type as extras.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_FOLDER",
									this.currentPlaylist.folder);
							intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio197214.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio197214.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio197214.this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Below API level M write-settings access needs no runtime check, so this is true there.
		return(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	private void requestPermissionForItem(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// Storage permission is checked next. When it is granted, setRingtone runs at once with
		// the type picked from the request code and the pending values are cleared; otherwise the
		// system request is made, directly or after a rationale dialog, and
		// onRequestPermissionsResult finishes the job.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE :
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE :
										ActivityCompat.requestPermissions(Audio197214.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_WRITE_SETTINGS_FOR_RINGTONE :
					setRingtone(index, TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND :
					setRingtone(index, TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND :
					setRingtone(index, TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE :
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE :
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings screen for this app's package;
								// its result returns through onActivityResult under
								// REQUEST_WRITE_SETTINGS, with the pending values still set.
								intent.setData(Uri.parse("package:com.jallalio.musicsongplayer"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: if access is now granted and a request is pending, the
		// storage step follows; if not, the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestPermissionForItem(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissing the dialog reaches the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_ALARM);
				}
				break;
			}
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, whichever case ran.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE);
		// A null TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as a device
		// without telephony.
		return((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void showProgressIndicator() {

		// Before the options menu exists there is no refreshItem, so the request is remembered in
		// startProgressWhenReady and onCreateOptionsMenu shows the spinner once it has the item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideProgressIndicator() {
		// Restores the plain refresh item and drops any deferred request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty; title "Song" with
	 * only artist "Band" gives "Song (Band)". A live stream appends its URL, and without a title the
	 * file name is used. The result is always wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				trackName = title;
				// Only the non-empty parts are joined: title "Song", album "LP" and year "1999"
				// with no artist give "Song (LP, 1999)".
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// For a stream, the uri follows the title after a space.
				if (item.isStream()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else {
				// Without a title the uri is used alone, with no parenthesised details and no
				// second copy of the uri.
				title = item.uri;
				if (title != null && title.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		return(getString(R.string.listening_to, trackName));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver{
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jallalio.musicsongplayer.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this playlist, so another
			// playlist's events never change these controls.
			if (isPlayingCurrentPlaylist()) {

				if ("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra must be the name of a PlaybackState for valueOf to succeed.
					String state = intent.getStringExtra("com.jallalio.musicsongplayer.extra.STATE");
					intent.getIntExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							// Preparing resets the position display to 0:00 and already shows the
							// pause button.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							// The blink timer hides and shows the current time while paused; every
							// other state stops it and forces the time visible, so it is not left
							// hidden mid-blink.
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}

							break;
						case Stopped:
							// Stopped may arrive after onStop cleared the field, so the seek bar
							// is looked up again.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped track blanks the title, unless it already reads no_track.
							if (statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// The list is redrawn after every state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// An absent position extra reads as 0.
						int seekPosition = intent.getIntExtra("com.jallalio.musicsongplayer.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.jallalio.musicsongplayer.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is blanked while the service is
					// stopped, unless the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(
										getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.jallalio.musicsongplayer.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.jallalio.musicsongplayer.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; with no message the title stays.
					String text = intent.getStringExtra("com.jallalio.musicsongplayer.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playListMatches is computed before currentPlaylist is replaced, so it compares
				// the service's playlist with the previous local one; a service without a playlist
				// also counts as a match.
				boolean playListMatches =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(currentPlaylist)));
				// The persisted modes override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio197214_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					// Syncing first may copy the service's current index and playback state into
					// the new playlist, before the list and indicators are redrawn from it.
					syncWithServicePlaylist(currentPlaylist);
					refreshPlaylistList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now with the persisted modes, is written back through
					// the manager.
					savePlaylist();

					if (playListMatches) {

						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					// After the swap the seek bar is refreshed, and a paused service restarts the
					// blink timer.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// With no playlist loaded, it is built by expansion from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without the extra save (the expand request
				// already asked for one) and without the seek bar refresh; the spinner is hidden
				// even when no playlist came back.
				boolean playListMatches =
						(audioService != null) &&
								((audioService.getPlaylist() == null) ||
										(audioService.getPlaylist().isSameAs(currentPlaylist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio197214_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					syncWithServicePlaylist(currentPlaylist);
					refreshPlaylistList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (playListMatches) {

						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				hideProgressIndicator();
			} else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jallalio.musicsongplayer.Audio197214.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra(
						"com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING clears
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING :
							hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the service and the network in the
	 * background, and returns whether any entry changed so onPostExecute can redraw the list. The
	 * activity field must be set before execute; onStop cancels the task.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio197214 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Both the playlist and the cache service must be present for any work; otherwise the
			// result is false.
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				// Network state is read once per run and used for every item.
				boolean onWifi = NetworkUtils.isWifiConnected();
				boolean onNetwork = NetworkUtils.isNetworkAvailable();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist =
							activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// against instead of the service's item.
					AudioItem currentItem = playingCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop early.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean itemIsCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A downloaded item is marked as not downloaded unless on Wi-Fi with its file present.
								if (cacheItem.downloaded &&
										!(
												onWifi &&
														activity.cacheService != null &&
														uri != null && uri.length() > 0 &&
														new File(activity.cacheService.getPath(uri)).exists()
										)
										) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.ItemStatus status = cacheItem.status;
								// Queued items are started as plain downloads (last argument
								// false, as in CTX_MENU_DOWNLOAD) when a network is available;
								// PLAYING or STREAMING entries for items the service is not
								// playing are reset to STOPPED.
								if (onNetwork && status == CacheItem.ItemStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.ItemStatus.PLAYING ||
										status == CacheItem.ItemStatus.STREAMING) {
									if (!playingCurrentPlaylist || !itemIsCurrent) {
										activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item then gets STREAMING or PLAYING while
							// playing, or PAUSED while paused; a stopped service leaves its status
							// as set above.
							if (playingCurrentPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.ItemStatus.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.ItemStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.ItemStatus.PAUSED);
									changed = true;
								}
							}

						}
					}
				} else {
					// Without a connected audio service only the downloaded flags are checked.
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(
											onWifi &&
											activity.cacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.cacheService.getPath(uri)).exists()
									)) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because this AsyncTask is raw; onPostExecute unboxes it.
			return(new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only for a run that changed something and was not cancelled.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Static, so one instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Shared preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
	 * preferences used by savePreferences.
	 */
	private static final String EXTRA_PACKAGE = "com.jallalio.musicsongplayer.AudioActivity";
	/**
	 * Context menu group ids; the item id of each entry carries the track index.
	 */
	private static final int CTX_MENU_RINGTONE = 1;
	private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
	private static final int CTX_MENU_ALARM_SOUND = 3;
	private static final int CTX_MENU_SHARE = 4;
	private static final int CTX_MENU_TRACK_INFO = 6;
	private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_MENU_DOWNLOAD = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_PLAY = 14;
	private static final int CTX_MENU_RESUME = 15;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_SEEK_TO_START = 18;
	private static final int CTX_MENU_DELETE_FILE = 19;
	/**
	 * RingtoneManager types, sent to SetRingtoneService as RINGTONE_TYPE and mapped to names by
	 * getTypeName.
	 */
	private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;
	/**
	 * Permission request codes 1 to 3 select the sound type in requestPermissionForItem and
	 * onRequestPermissionsResult; they share values with the CTX_MENU codes but are read in
	 * separate places.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Created with the track info dialog; null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog's content between the fetch and the dialog, and are
	 * saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set while a track info fetch is pending and cleared when it finishes, fails or is cancelled.
	 */
	AudioItem infoItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingPlay;
	private boolean retaining;
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for before refreshItem existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	int themeColor = -1;
	private int swatchColor;
	/**
	 * -1 means no ringtone request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * The playlist this activity shows; it may be replaced by the service's own playlist object on
	 * connection or by the manager's result.
	 */
	private Playlist currentPlaylist;
	private CacheStore cacheStore;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in audioConnection and only cleared in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Toast toast = null;
	private int foregroundColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBound is true from connection until disconnection or onStop; serviceBinding marks a
	 * bind that has been requested.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private CacheCheckTask cacheCheckTask;
	private AudioServiceReceiver audioServiceReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	final Handler handler = new Handler();
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each tick flips currentTimeView between visible and invisible; blinkOn tracks which comes
	 * next.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}

	});
	/**
	 * Keeps posting itself every second while the service is playing; updateSeekBar starts it.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};
	private int lastRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder carries the service through LocalBinder.serviceReference; the seek bar is
			// refreshed right away, and a paused service restarts the blink.
			LocalBinder localBinder = (LocalBinder)binder;
			audioService = (AudioService)localBinder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSameAs this one replaces currentPlaylist, so
				// the list shows the service's own object and current index; a service with no or
				// an empty playlist is given this one. A different non-empty playlist is left
				// alone on both sides.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// pendingPlay is cleared in onCreate, so this plays track 0 only if it was set
				// afterwards.
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {

			LocalBinder localBinder = (LocalBinder)binder;
			cacheService = (AudioCacheService)localBinder.serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file.
			cacheService.switchCache("Audio197214_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

}
