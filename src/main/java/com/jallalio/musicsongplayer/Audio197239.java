/*
 * Shows a fixed playlist of audio tracks in a list and drives playback through a bound
 * AudioService, mirroring its state in a control bar made of a seek bar, play/pause, previous/next
 * and shuffle/repeat indicators. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio197239_PlaylistManager service. That service's broadcasts
 * deliver the playlist to PlaylistManagerReceiver, which hands it to AudioService. Shuffle and
 * repeat modes live in shared preferences and are re-read on each use. onStart binds AudioService
 * and AudioCacheService and registers three receivers, and onStop releases them. Per-track context
 * menus set system sounds, share tracks, show metadata dialogs and manage cached copies.
 */
package com.jallalio.musicsongplayer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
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

import com.jallalio.musicsongplayer.Playlist.PlaylistMode;
import com.jallalio.musicsongplayer.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * onClick serves the control bar buttons, while AudioListAdapter calls onPlayRequested and
 * onCreateContextMenu for list rows. State is split between fields that live only while the
 * activity is started (bindings, receivers, cached views) and fields carried across recreation
 * through onSaveInstanceState.
 */
public class Audio197239 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlayRequestListener, AudioListAdapter.ContextMenuCreator {
	//
	private boolean serviceBound = false;
	/**
	 * Set when a bind to AudioService has been requested, before the connection arrives. Together
	 * with serviceBound it keeps onStart from binding a second time, and onStop clears both.
	 */
	private boolean serviceStarted = false;
	/**
	 * Filled from the LocalBinder in playerConnection and nulled in onDestroy. Binding is
	 * asynchronous, so callers check it for null before use.
	 */
	private AudioService audioService;
	//
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	//
	private static boolean firstLaunch = true;
	/**
	 * Static, so a single reachability helper is shared by every instance of this activity;
	 * isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();
	/**
	 * Each of the three receivers is non-null only between its registration in onStart and its
	 * unregistration in onStop. Both methods check for null so that neither registers or
	 * unregisters twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	// For track data caching
	private AudioCacheService cacheService;
	/**
	 * True while the AudioCacheService connection is up.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop; CacheCheckTask describes the work it does.
	 */
	private CacheCheckTask cacheTask;
	// Ordered list of tracks to play
	private Playlist playlist;
	// Start playing the first track once the playlist is ready
	private boolean pendingPlay;
	// Pending sound request, kept while permissions are requested:
	// 1 = Ringtone
	// 2 = Notification sound
	// 3 = Alarm sound
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the item whose sound request is pending, or -1 for none. It is reset
	 * together with pendingRequestCode whenever a request completes, is declined or is cancelled.
	 */
	private int pendingItemIndex = -1;
	//
	private boolean retainingConfig;
	// View to represent track layout
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate. saveListState and refreshList use it to save and restore the first
	 * fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	// Music controls
	private SeekBar seekBar;
	/**
	 * The time and title views are looked up lazily by their setters, because onStop drops
	 * trackTitleView and seekBar, and a view may not exist yet on first use.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread. showTrackInfo and onPrepareDialog rely on this for work that shows or
	 * removes dialogs.
	 */
	final Handler handler = new Handler();
	/**
	 * Holds the display rotation read in onCreate; it is -1 until then.
	 */
	private int screenRotation = -1;
	// Toggles the visibility of the current time while paused
	private boolean blinkVisible = false;
	/**
	 * Receives the AudioService once bound and reconciles this activity's playlist with the one
	 * the service may already hold.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; get() is called once here
			// and the result is kept in audioService.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			// A refresh is needed here and not only in onStart. onStart runs before the bind
			// completes, finds audioService null, and leaves the seek bar disabled.
			refreshSeekBar();
			// A service that was already paused when this activity bound gets the blinking time
			// display right away, since no STATE_CHANGED broadcast will announce the pause.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, adopt its
				// instance so the activity and the service share one object. Otherwise hand ours
				// over. Either way autostart is off and nothing plays here unless pendingPlay
				// is set.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					if (playlist.isSameAs(activePlaylist)) {
						// Use the service's copy of our playlist
						playlist = activePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// pendingPlay asks for the first track once both the playlist and the service are
				// ready. Clearing it after playTrackAt keeps a later reconnect from restarting
				// playback.
				if (pendingPlay) {
					playTrackAt(0);
					pendingPlay = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which hold the modes the user
			// last picked.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast expects the cache service to return the same LocalBinder type as
			// AudioService.
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects the cache data file that belongs to this playlist screen.
			cacheService.switchCache("Audio197239_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the cache store reference once the cache service is gone.
			cacheStore = null;
		}
	};
	/**
	 * BlinkTimer runs this on each tick while playback is paused. blinkVisible starts false, so
	 * the first tick hides the current time, the second shows it, and so on. stopTimeBlink forces
	 * the time visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling progress refresh. Each run reads the service position, updates the seek
	 * bar and time text, and posts itself again after 1000 ms only while the service reports
	 * playing, so the chain ends by itself on pause or stop. refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report; the text then shows
					// 0:00.
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}
					// Is still playing?
					if (audioService.isPlaying()) {
						// We are still playing, schedule a repeat
						final int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};
	//
	private String statusText;
	/**
	 * Set when the track type and file arrays make the playlist expandable. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * The options menu's refresh item, captured in onCreateOptionsMenu. It is null before the menu
	 * exists or when refreshing is not offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
	 * shows it once refreshMenuItem is known.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is saved with the instance state so a
	 * recreated activity offers refresh again.
	 */
	private boolean needRefreshAction;
	// Flag whether the "Track Info" dialog is currently showing.
	// Used to reload the dialog if the device orientation changed.
	boolean showingTrackInfo;
	private CacheStore cacheStore;
	// Metadata vars
	private View trackInfoView;
	/**
	 * Vertical offset of the track info text. It is saved while the dialog shows and restored by
	 * updateTrackInfoViews after a recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2. onSaveInstanceState and onCreate carry
	 * them across recreation, so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * activity knows a fetch was underway and loads the playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewHtml before a live stream lookup and saved under "LastBad7Html". It is
	 * volatile so that a write from another thread is seen by the next read on the UI thread.
	 */
	volatile String lastBadHtml;
	// Toolbar base color
	private int toolbarColor;
	//
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected,
	 * and each starts true. shareOptionEnabled separately gates the Share action in the options
	 * menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	//
	int defaultSwatch = -1;
	// Playback mode
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	// Accent color, used for controls.
	private int accentColor = -536870913;
	/**
	 * tintColor colors the shuffle/repeat indicators in their off state, and accentColor colors
	 * the active state and the other controls. applyToolbarColors replaces both.
	 */
	private int tintColor = -536870913;

	/**
	 * True only for a non-null string that differs from lastBadHtml. Null gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Maps the URI to its local cache path through the cache service and checks that the file
	 * exists. A null or empty URI, or a missing cache service, gives false. CacheCheckTask calls
	 * this from its background thread.
	 */
	private boolean isCachedFileOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Both blink helpers do nothing when their preconditions are missing. stopTimeBlink also needs
	 * currentTimeView so it can leave the time visible.
	 */
	private void startTimeBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopTimeBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again when null, because onStop clears the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

    /**
     * Builds the share text for one item. With a title, the album, artist and year follow in that
     * order inside parentheses, skipping empty ones: title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". A stream then gets a space and its URI. Without a
     * title only the URI is used. The result is passed through the listening_to string.
     */
    private String trackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // found decides whether a parenthesis is written at all; with no album, artist or
                // year the title stands alone.
                boolean found = hasAlbum || hasArtist || hasYear;
				desc = title;
				if (found) {
					desc += " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasArtist) {
						desc += artist;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				}
                // This applies only in the titled branch, since an untitled item already consists
                // of its URI.
                if (item.isStream()) {
					if (desc.length() > 0) {
                        desc += " ";
					}
                    desc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                } else {
                    desc = "";
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Starts or continues a ringtone, notification or alarm request. The request code and item are
     * stored first, because the permission result arrives later in onRequestPermissionsResult,
     * which reads pendingItemIndex. The same code doubles as the runtime permission request code,
     * so codes 1 to 3 route back to the matching cases there.
     */
    private void setItemSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Writing the sound file needs external storage write access. When that permission is
        // already held, the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button asks for the permission with the stored code;
                            // any other button drops the pending request.
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio197239.this,
                                        new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed; just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to sound types 1, 2 and 4. Code 3 becomes type 4 (alarm),
                // which is the value soundTypeName expects; passing 3 straight through would throw
                // there.
                case 1:
                    setItemSound(itemIndex, 1);
                    break;
                case 2:
                    setItemSound(itemIndex, 2);
                    break;
                case 3:
                    setItemSound(itemIndex, 4);
                    break;
            }
            // The pending fields are cleared only after the sound request has gone out, so a later
            // permission result cannot reuse stale values.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter triggers expandPlaylist. Callers here
     * pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
		// Attempt to load the playlist from the cache
		Intent intent = new Intent("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.LOAD", null,
			this, Audio197239_PlaylistManager.class);
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME",
			"Audio197239_playlist.json");
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Turns a finished metadata lookup into dialog 2. The task fields are cleared first, so
	 * onSaveInstanceState stops saving the item. The dialog work is then posted to the main-thread
	 * handler. Artist, album and year are set to empty strings, so only the title, stream status
	 * and description sections can appear.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult trackInfo) {
        metadataTask = null;
        pendingItem = null;
		//
		if (handler != null) {
			// Run on the UI thread
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Done
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A DownloadResult identical by reference to DownloadResult.empty() is treated as
					// no metadata. Only the item title and description are shown.
					if (trackInfo != null && trackInfo != DownloadResult.empty()) {
						// Example with a song title: item title "Radio" and song title "Song A"
						// give "Radio", two line separators, then "Song A".
						final String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is appended to the title after a blank line.
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineSeparator + lineSeparator
									+ trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero serverStatus selects the online status text. Listener counts
						// and bitrate follow on separate lines.
						String metadataOnline =
								trackInfo.serverStatus != 0 ?
										getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
						// A status line is followed by current and unique listeners, then peak,
						// maximum and bitrate, each on its own line. updateTrackInfoViews shows
						// this block only when the string is non-empty.
						trackInfoShoutcast = new StringBuilder(metadataOnline).append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
								.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
								.append(lineSeparator).append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
								.append(lineSeparator).append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
								.toString();
					} else {
						// No metadata
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Showing dialog 2 calls onPrepareDialog, which fills the views because
					// showingTrackInfo was set just above.
					showDialog(2);
					isNewHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * Drops the running lookup and its item, so a later onSaveInstanceState does not save the item
	 * and restart the fetch.
	 */
	void clearLoadingState() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields. Before dialog 2 is first
	 * created there are no views yet; onPrepareDialog fills them when it shows.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			// Item Name
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(
						getString(R.string.track_has_no_title));
				}
			}
			// Check for track artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View hr = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null) {
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (hr != null) {
					hr.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Check for track album
			heading = trackInfoView.findViewById(R.id.album_heading);
			hr = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null) {
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (hr != null) {
					hr.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Check for track release year
			heading = trackInfoView.findViewById(R.id.year_heading);
			hr = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null) {
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (hr != null) {
					hr.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Check for track Shoutcast data
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			hr = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null) {
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (hr != null) {
					hr.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Description?
			heading = trackInfoView.findViewById(R.id.description_heading);
			hr = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null) {
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out;
						// before layout, the saved offset could not be reached.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (hr != null) {
					hr.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Readies dialog 2 for a new track: its text starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
	 * other mode reload the shuffle drawable with the muted tint.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both this activity's playlist and the service's, redraws the list, and
	 * stores the mode under "PLAYLIST_MODE", which getShuffleMode reads back. commit writes
	 * synchronously, so the next read already sees the change. A toast appears only for a
	 * non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		} else {
			activePlaylist = null;
		}
		if (activePlaylist != null) {
			activePlaylist.playlistMode = mode;
			// Our playlist is already shuffled above. The service's copy is shuffled again only
			// when hasSameTracks says it is a different list, so one list is not shuffled twice.
			if (mode == PlaylistMode.SHUFFLE
				&& (playlist != null ? !activePlaylist.hasSameTracks(playlist) : true)) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// recyclerView is assigned in onCreate, before any caller of this method can run.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SharedPreferences prefs = getSharedPreferences(
			"com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The repeat image switches between the plain and repeat-one drawables. OFF uses the muted
	 * tint; ONE_TRACK and ALL_TRACKS use the accent color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service through setRepeatMode directly. It is
	 * also stored under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
			"com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener and are told apart by its which argument. cancelListener
	 * covers back presses and outside taps, which call no click listener.
	 */
	private void showConfirmDialog(String msg,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Shows pause only while the service plays this activity's playlist; if it plays another list
	 * or nothing, play is shown. After any call exactly one of the two buttons is visible, when
	 * both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean play = true;
		if (isPlaying && isPlayingOurPlaylist()) {
			play = false;
		}
		// Update buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50. onActivityResult then resumes the stored request; declining or cancelling drops it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jallalio.musicsongplayer"));
						startActivityForResult(intent, 50);
						break;
					case AlertDialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while trying to keep its current
	 * track. If the service's list does not match ours and is not the same as the new one, the
	 * service is left unchanged. Otherwise the current index is carried over, or found again in
	 * the new list by object and then by URI. The service's playback state is copied into the new
	 * list before setPlaylist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.logState();
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Check if the currently playing track is still valid
					int index = activePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(
							activePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// See if the current item is in the new playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							// indexOf compares objects, so an item rebuilt from a saved file may
							// not be found that way; its URI is tried next.
							if (index == -1) {
								// Won't match object, maybe a URI will
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							// no current track
							index = -1;
						}
					}
					// Guards against -1 and against an index past the end of a shorter new list;
					// in those cases the new list keeps its own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Colors the control bar. A color of -1 takes the accent from the toolbar theme's primary text
	 * color; any other value is used as the accent directly. The muted tint comes from the theme's
	 * secondary text color, given the accent, and stays equal to the accent when the theme has no
	 * toolbar style. Playback buttons and time texts get the accent, and the two indicators get
	 * the tint.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		//
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}
		//
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle/repeat indicators
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Sets a track as a system sound through SetRingtoneService. The checks run in order: mounted
	 * external storage, a playlist, a valid item, not a live stream, and for ringtones (type 1) a
	 * device with telephony. Each failure shows a long toast and stops. Success starts the service
	 * with the item, the playlist folder and the type.
	 */
	private void setItemSound(int itemIndex, int soundType) {
		// Get external storage state
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is available
			// Is there a playlist set?
			if (playlist != null) {
				// Yes, see if we can get the selected item
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// Is item a live stream?
					if (item.type.isLiveStream()) {
						// Yes, cannot set live stream as sound
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else {
						// No, is it a phone?
						if (!isPhoneDevice() && soundType == 1) {
							// No, alert and exit
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							// Set sound via service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					// Could not get selected item
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist set
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays one row. The index is set on the activity's playlist and the item is taken from the
	 * adapter. The service then gets our playlist and a play action with TRACK_INDEX through
	 * startService, so it is started and not only bound. Nothing happens without an adapter, an
	 * item or a connected service.
	 */
	private void playTrackAt(int selectedItemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedItemIndex);
		}
		AudioItem item;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(selectedItemIndex);
		} else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {
				// Set playlist and item index
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// Set autostart flag
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX", selectedItemIndex);
				startService(intent);
				// Clearing the cached title view makes refreshSeekBar fetch the service's
				// now-playing text again, because it sets the title only when this field is null.
				trackTitleView = null;
				// When not bound, binding with the play intent lets onServiceConnected refresh the
				// controls; otherwise they are refreshed now.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeFormatted) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeFormatted);
		}
	}

	/**
	 * Accepts sound types 1, 2 and 4 only and throws IllegalArgumentException for any other value.
	 * Callers must therefore pass the sound type, not request code 3.
	 */
	private String soundTypeName(int type) {
		String typeName;
		switch (type) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Expands the remotely cached playlist causing the cache to be
	 * refreshed.
	 */
	private void expandPlaylist() {
		// Asks the manager service to rebuild the playlist from the resource arrays. A track-less
		// playlist with this screen's id and the stored modes is placed in the manager's static
		// holder first. With SAVE_AFTER_EXPANDING the result is also written to the JSON file. The
		// refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio197239_PlaylistManager.class);
		// Create the new Playlist to hand to the PlaylistManager
		Playlist.PlaylistExpander builder =
			new Playlist.PlaylistExpander(this);
		builder.id = "Audio197239/playlist_670741_612854_197239";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist pendingPlaylist = builder.build();
		Audio197239_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
		// Add parameters that tell the PlaylistManager what to do
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio197239_track_files);
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio197239_track_titles);
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio197239_track_descriptions);
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio197239_track_types);
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME",
			"Audio197239_playlist.json");
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Show progress
		showRefreshProgress();
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState saves what the
	 * title should show.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Attaches the current playlist to the list. The adapter is created once and afterwards only
	 * given the new playlist. The scroll position saved under "listIndex" is restored. A pending
	 * play request starts track 0 only when the service is stopped, or paused on a different
	 * playlist, so a reload does not interrupt our own paused track.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Create adapter (the data manager)
				recyclerView.setAdapter(new AudioListAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio197239));
			} else {
				AudioListAdapter adapter =
						(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Initial scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItemIndex);
				}
			}
			// Should we start playing?
			if (pendingPlay && playlist != null && audioService != null) {
				boolean audioServicePlaylistReloaded =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !audioServicePlaylistReloaded)) {
					playTrackAt(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * The stored preference wins, defaulting to OFF by name when absent. The playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName =
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE" and
	 * defaulting to SEQUENTIAL.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.jallalio.musicsongplayer.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName =
				prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			playlistMode = PlaylistMode.valueOf(shuffleModeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager returns -1 because no row
	 * is fully visible. It also stores the playlist's playback state and current index. It runs on
	 * every onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Save the position of the first item visible in the list
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						final int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The check used throughout to decide whether service state belongs to this screen. It is
	 * false while unbound or before a playlist exists.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime grant for system settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules the device out.
	 * The ringtone menu entry and setItemSound both use this check.
	 */
	private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
		telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Before the menu exists, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Set indeterminate icon
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu creation does not show progress again.
	 */
	private void hideRefreshProgress() {
		// Set empty icon
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. The seek bar is enabled only
	 * while the service plays our playlist; otherwise it is disabled and left as is. The view is
	 * looked up on each call because onStop clears the field, and the progress chain is started
	 * here while playing.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek range is the track duration, in the same unit getCurrentPosition
					// reports, so progress can be set straight from positions.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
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
					if (audioService.isPlaying()) {
						// Start seekbar and update
						final int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek the service, and only for our playlist.
				// Progress set by progressUpdater or by broadcasts has fromUser false, so it does
				// not loop back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingOurPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Initialize play/pause buttons based on "isPlaying"
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable seekbar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the playlist through the PlaylistManager.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.action.SAVE", null,
			this, Audio197239_PlaylistManager.class);
		intent.putExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME",
			"Audio197239_playlist.json");
		// The playlist is passed through the manager's static holder, not the intent, and must be
		// placed there before the service is started.
		Audio197239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called by the adapter for a tapped row; negative indexes are ignored.
	 */
	@Override
	public final void onPlayRequested(int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
	}

	/**
	 * Group ids encode the action, and the item id carries the playlist index that
	 * onContextItemSelected reads back. Track info (group 6) needs a non-null item, and the
	 * ringtone entry also needs a phone. An invalid index gives an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
	 * was given, the stored request continues into the storage permission step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setItemSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Buttons send commands to the service through startService, using the service's action names.
	 * Play first hands over our playlist and passes the current index (0 without a playlist) with
	 * PLAYER_TYPE 0.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Send the "Play" command to the Service
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				// Send the "Pause" command to the Service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// Send the "Stop" command to the Service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Send the "Play Previous" command to the Service
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Send the "Play Next" command to the Service
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null,
						this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and anything else
				// becomes SEQUENTIAL.
				PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new state in
				// a toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id selects the action, and the item id is the playlist index. Groups 1 to 3 set
	 * sounds, 4 shares, 6 shows info, and 11 to 19 manage playback and the cache. Any other group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					handled = true;
					if (ringtoneMenuEnabled) {
						// Set the sound if settings may be written, else ask for that first
						if (canWriteSettings()) {
							setItemSoundWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					handled = true;
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setItemSoundWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					handled = true;
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setItemSoundWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					handled = true;
					// The share text is built by trackDescription, with the app title as the
					// fallback.
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem curItem = playlist.getItem(itemId);
							if (curItem != null) {
								String trackDesc = trackDescription(curItem);
								if (trackDesc.length() == 0) {
									trackDesc = getString(R.string.listening_to,
										ThemeHelper.getAppTitle(Audio197239.this, defaultSwatch));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							} else {
								String msg = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					handled = true;
					// Show the track info
					if (playlist != null) {
						// Only the item is stored here. Opening progress dialog 3 makes
						// onPrepareDialog start the lookup.
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
                            pendingItem = trackItem;
							// DIALOG_GETTING_TRACK_INFO is the progress dialog id. onPrepareDialog
							// for that id starts the metadata fetch for pendingItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Groups 11 and 12 queue a cache download for cacheable items that are not live
				// streams. They differ only in the last download argument, which the AUTOPLAY
				// extra mirrors. Without a bound cache service the request goes out as a DOWNLOAD
				// intent instead.
				case 11:
					handled = true;
					// Add to cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null && trackItem.isCacheable()) {
							if (!trackItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(trackItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12:
					handled = true;
					// Add to cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null && trackItem.isCacheable()) {
							if (!trackItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(trackItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: {
					handled = true;
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}
				case 14:
					handled = true;
					// Play the song selected for context menu
					playTrackAt(itemId);
					break;
				case 15:
					handled = true;
					// Play as Download
					playTrackAt(itemId);
					break;
				// Groups 16 and 17 act only when the chosen row is the current track of our
				// playlist in the service; they then send pause or stop respectively.
				case 16: {
					handled = true;
					// Pause the song selected for the context menu
					boolean selectionHandled = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							selectionHandled = playlist.isCurrentIndex(itemId);
						}
						if (selectionHandled) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									Audio197239.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					handled = true;
					// Stop the song selected for context menu
					boolean selectionHandled = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							selectionHandled = playlist.isCurrentIndex(itemId);
						}
						if (selectionHandled) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									Audio197239.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewinds the chosen track. When it is the one playing, the service seeks to 0 and
				// its cache progress resets; otherwise only its saved cache progress resets. The
				// list is redrawn when anything changed.
				case 18: {
					handled = true;
					// Skip song selected for context menu to beginning
					boolean update = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUri(itemId), 0);
							}
							update = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(itemId), 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Removes the cached copy, either directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					handled = true;
					// Delete item from cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.jallalio.musicsongplayer.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * The superclass sets the content view through setContentView(), so views can be looked up
	 * after the super call. The order is: the controls stub, button listeners, the list, saved
	 * state, then the playlist. If the manager is already loading or expanding, nothing new is
	 * started and its broadcast finishes the job. Otherwise an expandable playlist is loaded from
	 * cache, and a fixed one is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout
		setToolbarTitle(R.string.Audio197239_activity_title);
		// Controller buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Now, get the play, pause, prev, and next buttons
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Default swatch
		if (defaultSwatch == -1) {
			defaultSwatch = ThemeHelper.getThemeColor(this);
		}
		// See if we have saved state
        boolean gettingTrackInfo = false;
        // Restores the values onSaveInstanceState stored. A non-null pendingItem means a metadata
        // fetch was underway.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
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
		// A play request does not survive recreation; it is reset here.
		pendingPlay = false;
		// Try to load the playlist from cache
		if (!Audio197239_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio197239_track_types,
				R.array.Audio197239_track_files);
			// Expandable playlists arrive asynchronously from the manager, and refreshList then
			// runs from PlaylistManagerReceiver.
			if (playlistExpandable) {
				// This playlist is expandable
				needRefreshAction = true;
				// Ignore max age if showing or getting track info
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
				// Attempt to load the playlist from the cache
				loadPlaylist(maxAge);
			} else {
				// Create a new playlist from scratch
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.id = "Audio197239/playlist_670741_612854_197239";
				builder = builder.addTracks(this, R.array.Audio197239_track_files,
					R.array.Audio197239_track_titles, R.array.Audio197239_track_descriptions,
					R.array.Audio197239_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				// A fixed playlist is built synchronously with the same id and the stored modes,
				// so the list shows at once.
				playlist = builder.build();
				// Refresh the item list
				refreshList();
			}
		} else {
			// On a fresh launch while the manager is busy, expandability is recomputed; after a
			// recreation it comes from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio197239_track_types,
					R.array.Audio197239_track_files);
				// We restored a cached playlist
				needRefreshAction = playlistExpandable;
			}
			// Is the playlist still being expanded?
			if (Audio197239_PlaylistManager.isExpanding(this)) {
				// Yes, show Refresh progress
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
		// Get our screen orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		// Initialize controls
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog is called. Dialog 2
	 * keeps its inflated view in trackInfoView for updateTrackInfoViews. Dialog 3 is the
	 * indeterminate progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(Audio197239.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio197239.this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The track info dialog is closed
						showingTrackInfo = false;
					}
				}
			).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The track info dialog is closed
						showingTrackInfo = false;
					}
				}
			).create();
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			// Show "please wait while we download data" dialog
			ProgressDialog pDlg = new ProgressDialog(this);
			dialog = pDlg;
			pDlg.setMessage(getString(R.string.getting_track_info));
			pDlg.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog, so the next
			// request creates a fresh one.
			pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is either shown as an always-visible action or removed. Refresh is kept only when
	 * needRefreshAction is set, and a deferred progress request is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share menu item
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Show as "Action"
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove "Share" menu item
			menu.removeItem(R.id.share);
		}

		// "Refresh" menu item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				// Set indeterminate icon
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// Hide "Refresh" menu item
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any lookup so its callback does not reach a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text and, for streams, its URI. With nothing playing
	 * it describes the playlist's current item, and failing both it names the app.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.share) {
			handled = true;
			// The user wants to share the current song with a friend
			String trackDesc = "";
			// Now-playing text equal to the no_track string is not shared; the app-title fallback
			// is used instead.
			if (audioService != null && audioService.hasTrack()) {
				// We have a track going
				String statusText = audioService.getNowPlayingText();
				if (statusText != null && statusText.length() > 0
					&& !statusText.equals(getString(R.string.no_track))) {
					trackDesc = getString(R.string.listening_to, statusText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += currentItem.uri;
				}
			} else {
				// Nothing playing, check for the current title
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDesc = trackDescription(playlist.getCurrentItem());
				}
			}
			if (trackDesc.length() == 0) {
				trackDesc = getString(R.string.listening_to,
					ThemeHelper.getAppTitle(Audio197239.this, defaultSwatch));
			}
			// Show the share dialog
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
			startActivity(sendIntent);
		} else if (id == R.id.stop) {
			handled = true;
			// Send the "Stop" command to the Service
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.refresh) {
			handled = true;
			// Refresh the playlist
			saveListState();
			expandPlaylist();
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The list position is saved on each pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For dialog 3 it starts the lookup for pendingItem: remote stream
	 * info for live streams, otherwise tag reading from an asset or a file. Results come back
	 * through the listener classes.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Prepare dialog based on id here
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Track info
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Getting track info
            final AudioItem item = pendingItem;
			if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch remote info only when the URI differs from lastBadHtml.
                    // A null URI or one equal to it shows empty info at once.
                    if (isNewHtml(item.uri)) {
                        // Example: a live stream whose URI equals lastBadHtml makes no request,
                        // and the info task is posted straight away with empty info.
                        pendingItem = item;
                        DownloadListener remoteTask = new DownloadListener(new Audio197239_TrackDownloadListener(this, item));
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        handler.post(new Audio197239_ShowTrackInfoTask(this, item));
                    }
                } else {
					pendingItem = item;
					TrackInfoListener callback = new Audio197239_TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						TrackInfoAssetTask assetTask = new TrackInfoAssetTask(callback);
						metadataTask = assetTask;
						try {
							// Assets are opened relative to the playlist folder: folder "music"
							// and URI "a.mp3" open "music/a.mp3". With no folder, the URI is used
							// alone.
							String assetLocation = item.uri;
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetLocation = assetFolder
									+ "/" + assetLocation;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetLocation)});
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the task state is cleared and a
							// failure task is posted instead.
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								// Run on the UI thread
								handler.post(new Audio197239_TrackInfoFailedTask(this));
							}
						}
					} else {
						TrackInfoFileTask fileTask = new TrackInfoFileTask(callback);
						metadataTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, such as a progress dialog restored after its lookup ended,
				// the dialog is removed right after it shows.
				if (handler != null) {
					// Run on the UI thread
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
        }
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes; an unknown
	 * repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			// Show shuffle menu items
			SubMenu container = menuItem.getSubMenu();
			if (container != null) {
				int id;
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = container.findItem(id);
				if (item != null) {
					// Check current mode
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu container = menuItem.getSubMenu();
			if (container != null) {
				int id;
				RepeatMode mode = getRepeatMode();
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
				MenuItem item = container.findItem(id);
				if (item != null) {
					// Check current mode
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are those setItemSoundWithPermission passes, and on a grant they map to
	 * sound types 1, 2 and 4. A denial or an empty result does nothing. The pending fields are
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemSound(pendingItemIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemSound(pendingItemIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemSound(pendingItemIndex, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// "Reset" permission variables
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * When returning from the background, an expandable playlist is refreshed according to the
	 * manager's status. EXPANDED means expand again, and SAVED means reload with a 24-hour max
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
			Audio197239_PlaylistManager.getPlaylistStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Playlist was saved, load it again
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The scroll offset is read from the live view only
	 * while the info dialog is showing; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		// Save the current "track info" dialog flag
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Is the track info dialog showing?
		if (showingTrackInfo && trackInfoView != null) {
			// Yes, save the current scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save the current metadata
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		// Save the current title displayed
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start and registers the three receivers. bindService does not
	 * pass the START action to the service's onStartCommand; the intent only identifies the
	 * service. refreshSeekBar here may find no service yet, and onServiceConnected repeats it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// Bind to the Audio Service
			Intent intent = new Intent("com.jallalio.musicsongplayer.audio.action.START",
				null, this, AudioService.class);
            intent.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receiver for broadcasts from Audio Service
		if (audioReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.TRACK_CHANGED");
			filter.addAction("com.jallalio.musicsongplayer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		// Register receiver for broadcasts from SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jallalio.musicsongplayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Create (and register) a receiver for PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Update the UI now:
		refreshSeekBar();
	}

	/**
	 * Releases what onStart took, in this order. It saves the expandable playlist unless the
	 * manager is busy, cancels the cache check, unbinds both services, unregisters the receivers,
	 * and drops cached views, which the next start looks up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist if it has not been saved yet
		if (playlistExpandable) {
			if (!Audio197239_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still waiting for its connection, or one whose service disconnected, is released too.
		if (serviceBound || serviceStarted) {
            // Unbind from Play Service:
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Unregister the receiver if necessary
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Unregister receiver for SetRingtoneService
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Unregister our playlist manager receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Release controls
		trackTitleView = null;
		seekBar = null;
		// Release the "refresh" action
		hideRefreshProgress();
	}

	/**
	 * A base color of -1 leaves the control bar background as is. The accent is passed on, where
	 * -1 again means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int accentColor) {
		if (baseColor != -1) {
			toolbarColor = baseColor;
			// Set background color of the Music Controls
			LinearLayout linearLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts from AudioService are ignored unless it plays this activity's playlist.
	 * STATE_CHANGED updates the buttons, blink and progress and redraws the rows. POSITION_CHANGED
	 * moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
	 * the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				// If this activity is not the one running the service, then ignore these broadcasts.
			} else if ("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED".equals(action)) {
				// We're being told about a change in the service state
                String state = intent.getStringExtra("com.jallalio.musicsongplayer.extra.STATE");
                intent.getIntExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing already shows the pause button and resets progress to 0:00 while the
				// track loads.
				case Preparing:
					// The Audio Service is preparing to play
					if (audioService != null) {
						String statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Audio Service is stopped
					// Reset progress bar and buttons
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						// Need to clear out track title
						setTrackTitle("");
					}
					break;
				case Playing:
					// Service is playing
					// Update progress bar and buttons
					refreshSeekBar();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// Paused keeps the position and starts blinking the time.
				case Paused:
					// Audio Service is paused
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
                default:
                    break;
                }
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED".equals(action)) {
				// We're being told to update the Play Position
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.jallalio.musicsongplayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Audio Service wants us to update the "status" text
				String statusText = intent.getStringExtra("com.jallalio.musicsongplayer.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped, any other
				// text is replaced by an empty title, unless the title already shows no_track.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Audio197239.this.statusText != null
							&& !Audio197239.this.statusText.equals(
							getString(R.string.no_track))) {
						// Need to clear out track title
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			}
			else if ("com.jallalio.musicsongplayer.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.jallalio.musicsongplayer.broadcast.ERROR".equals(action)) {
				// Audio Service can't play this item
				final String errorMessage =
					intent.getStringExtra("com.jallalio.musicsongplayer.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles results from the manager. For LOADED and EXPANDED, the manager's playlist becomes
	 * ours with the stored modes, goes to the service, and fills the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean reloadingPlaylist = true;
			String action = intent.getAction();
			if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reloadingPlaylist stays true only if a service is bound and holds either no
				// playlist or one the same as ours, so the setPlaylist call below always has a
				// service. Example: a null audioService gives false.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					reloadingPlaylist = false;
				}
				// Keep the current repeat and shuffle settings for the loaded playlist
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getShuffleMode();
				Playlist cachedPlaylist = Audio197239_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null) {
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylistToService(playlist);
					// Update UI for repeat/shuffle modes
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// After loading, the playlist is saved again through the manager.
					savePlaylist();
					if (reloadingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshSeekBar();
					if (audioService != null && isPlayingOurPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not found in the cache
				expandPlaylist();
			} else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					reloadingPlaylist = false;
				}
                // Keep the current repeat and shuffle settings for the expanded playlist
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
				Playlist cachedPlaylist = Audio197239_PlaylistManager.getCurrentPlaylist();
				if (cachedPlaylist != null) {
					playlist = cachedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylistToService(playlist);
					// Set adapter and refresh list
					refreshList();
					//
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reloadingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stop the refresh progress indicator
				hideRefreshProgress();
			} else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved
			} else if ("com.jallalio.musicsongplayer.Audio197239.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string names a PlaylistStatus constant. Only ERROR_EXPANDING needs
				// action here, which is to stop the refresh indicator.
				String status = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// There was an error expanding the playlist
						// Stop progress
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone was set
			} else if ("com.jallalio.musicsongplayer.SetRingtoneService.ERROR".equals(action)) {
				// Error setting ringtone
			}
		}
	}

	/**
	 * Background check that reconciles cache entries with the files on disk and with what the
	 * service plays. owner must be set before execute, because doInBackground reads the playlist
	 * and both services through it. The Boolean result says whether any entry changed.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio197239 owner;

		@Override
		protected void onCancelled() {

		}

		/**
		 * Runs on the UI thread and redraws the rows only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			if (!isCancelled()) {
				// Update adapter
				if (dirty && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Walks the playlist once, stopping early if cancelled. A downloaded flag is cleared
		 * unless Wi-Fi is up and the file exists, so a downloaded entry on mobile data loses its
		 * flag even with the file present. Queued entries start downloading while a network is
		 * available. Stale PLAYING or STREAMING entries become STOPPED, and the item the service
		 * plays is marked STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			boolean dirty = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Loop through playlist items
				boolean wifiConnected =
					NetworkUtils.isWifiConnected();
				boolean autoDownloadQueuedItems =
					NetworkUtils.isNetworkAvailable();
				if (owner.audioService != null) {
					boolean matchesActivePlaylist =
						owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// Get current item
					AudioItem currentItem;
					// When the service plays another list, currentItemMatch is computed against
					// AudioItem.empty() instead of a real track.
					if (matchesActivePlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = owner.playlist.size();
					for (int index = 0; index < count; index++) {
						// Quit if task is cancelled
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean currentItemMatch =
								item.isSameAs(currentItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem =
									owner.cacheService.getItem(uri);
								// Reset the "downloaded" flag unless on Wi-Fi with the file on disk
								if (cacheItem.downloaded
									&& !(wifiConnected && owner.isCachedFileOnDisk(uri))) {
									owner.cacheService.setDownloaded(uri, false);
									dirty = true;
								}
								// Start downloading queued items if enabled;
								// items no longer playing are marked as "Stopped"
								CacheItem.ItemStatus curStatus =
									cacheItem.status;
								if (autoDownloadQueuedItems && curStatus == CacheItem.ItemStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										// Queue item for download
										owner.cacheService.download(item.uri,
												false, false);
									}
								} else if (curStatus == CacheItem.ItemStatus.PLAYING ||
									curStatus == CacheItem.ItemStatus.STREAMING) {
									// Example: an entry left as PLAYING for track 3, while the
									// service plays track 5 of our list, is set to STOPPED.
									if (!matchesActivePlaylist || !currentItemMatch) {
										owner.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
										dirty = true;
									}
								}
							}
							// See if item is currently playing
							if (matchesActivePlaylist && currentItemMatch) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										// Streaming
										owner.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
										dirty = true;
									} else {
										// Playing
										owner.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
										dirty = true;
									}
								} else if (owner.audioService.isPaused()) {
									// Paused
									owner.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// No Audio Service, we simply check the files on disk
					int count = owner.playlist.size();
					// Without a service, only the downloaded flags are checked, using the same
					// Wi-Fi and file-on-disk rule.
					for (int index = 0; index < count; index++) {
						// Quit if task is cancelled
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.contains(uri)
								&& owner.cacheService.getItem(uri).downloaded
								&& !(wifiConnected && owner.isCachedFileOnDisk(uri))) {
								// Unset downloaded flag
								owner.cacheService.setDownloaded(uri, false);
								dirty = true;
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}

	}
}
