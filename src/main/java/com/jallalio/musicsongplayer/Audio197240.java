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
import android.graphics.Color;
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

public class Audio197240 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlayRequestListener, AudioListAdapter.ContextMenuCreator {
	private static boolean initialFlag = true;													// 初始标记
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();	// 上级可达性检查
	/**
	 * Null until onServiceConnected runs and again after onDestroy, which is why almost every use
	 * is guarded by a null check.
	 */
	private AudioService audioService;															// 音频服务
	/**
	 * Filled by cacheConnection; while it is null, the download and delete menu actions send
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;														// 音频缓存服务
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper.getThemeColor only while it is
	 * still -1.
	 */
	int defaultColor = -1;
	/**
	 * Changed only when onToolbarSwatchReady gets a value other than -1, and then painted as the
	 * background of the music controls layout.
	 */
	private int toolbarColor;																	// 工具栏颜色
	/**
	 * Holds the last text given to setTrackTitle; it survives recreation under "StatusText" and is
	 * compared with the no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;																	// 状态文字
	/**
	 * Each receiver is registered in onStart only while its field is null, and is unregistered and
	 * nulled in onStop, so at most one instance of each is registered at a time.
	 */
	private AudioServiceReceiver audioReceiver;													// 音频服务广播接收器
	private SetRingtoneReceiver ringtoneReceiver;												// 设置铃声广播接收器
	private PlaylistManagerReceiver playlistReceiver;											// 播放列表管理器广播接收器
	/**
	 * Cancelled and cleared in onStop so a background pass cannot outlive the stopped screen.
	 */
	private CacheSyncTask cacheTask;															// 缓存同步任务
	/**
	 * Set by cacheConnection; onStop checks it together with bindRequested before unbinding the
	 * cache service.
	 */
	private boolean cacheBound;																	// 绑定到缓存服务
	/**
	 * Inflated only when dialog 2 is first created; updateTrackInfoViews and onSaveInstanceState
	 * look up child views through it.
	 */
	private View trackInfoView;																	// 音轨信息视图
	/**
	 * -1 means no action is waiting; otherwise 1, 2 or 3 (ringtone, notification, alarm), kept
	 * across the permission dialog and the system settings screen until the action runs or is
	 * refused.
	 */
	private int pendingRequestCode = -1;														// 悬而未决的请求代码
	/**
	 * List position of the track waiting for a permission result; reset to -1 together with
	 * pendingRequestCode.
	 */
	private int pendingItemId = -1;																// 悬而未决的物品ID
	/**
	 * Scroll offset of the info dialog's text; saved only while the dialog shows, and applied
	 * again after the description text is set.
	 */
	int trackInfoScrollY;																		// 音轨信息滚动Y轴
	/**
	 * These six strings are the whole content of the info dialog; they are written by
	 * showTrackInfo and saved and restored across recreation so a rotated dialog shows the same
	 * text.
	 */
	String trackInfoTitle;																		// 音轨信息标题
	String trackInfoAlbum;																		// 音轨信息专辑
	String trackInfoArtist;																		// 音轨信息歌手
	String trackInfoYear;																		// 音轨信息年份
	String trackInfoShoutcast;																	// 音轨信息Shoutcast
	String trackInfoDescription;																// 音轨信息描述
	/**
	 * Track whose info lookup is running; when it is still set at save time, onCreate restores it
	 * and counts the info dialog as showing.
	 */
	AudioItem pendingTrackItem;																	// 待音轨项目
	/**
	 * The running info lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingLoadTask;																// 待载入的任务
	/**
	 * isNewHtml compares a stream uri against this value; it is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;																// 最近坏HTML
	/**
	 * Computed from the track type and file resource arrays; when true, onStop saves the playlist
	 * through the manager and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;															// 播放列表可扩展
	/**
	 * When true, the first track is played as soon as both the service and the playlist are ready;
	 * onServiceConnected and refreshList clear it after acting.
	 */
	private boolean pendingPlay;																// 待播放
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;															// 保持配置
	protected RecyclerView recyclerView;														// 回收视图
	protected LinearLayoutManager layoutManager;												// 布局管理器
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when the refresh item
	 * is removed; showProgressIndicator only records a pending request while it is null.
	 */
	private MenuItem refreshMenuItem;															// 刷新菜单项
	/**
	 * Records that a progress spinner was asked for before the menu existed, so
	 * onCreateOptionsMenu can show it; also saved across recreation.
	 */
	private boolean progressPending;															// 进度待办
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;															// 需要刷新动作
	/**
	 * True while dialog 2 is meant to be visible; cleared by the dialog's OK button and by
	 * cancelling it.
	 */
	boolean showingTrackInfo;																	// 显示音轨信息
	/**
	 * The local playlist; after onServiceConnected reconciles the two it can be the very object
	 * the service plays.
	 */
	private Playlist playlist;																	// 播放列表
	private CacheStore cacheStore;													// 缓存存储
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;											// 播放器类型
	/**
	 * seekBar and the views below are looked up lazily; onStop clears seekBar and trackTitleView
	 * so the next start looks them up again.
	 */
	private SeekBar seekBar;																	// 滑动条
	private TextView currentTimeView;															// 当前时间
	private TextView totalTimeView;																// 总时间
	private TextView trackTitleView;															// 音轨标题
	private ImageButton playButton;																// 播放按钮
	private ImageButton pauseButton;															// 暂停按钮
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen rather than
	 * queueing a second toast.
	 */
	private Toast toast = null;																	// 提示消息
	/**
	 * Color.WHITE is 0xFFFFFFFF, so the mask gives 0xDFFFFFFF, white with alpha 0xDF (223 of 255);
	 * applyThemeColors replaces it once the theme is known.
	 */
	private int accentColor = Color.WHITE&0xDFFFFFFF;											// 重点颜色
	/**
	 * Starts at the same translucent white as accentColor and is tinted on the shuffle and repeat
	 * icons when they are inactive.
	 */
	private int toolbarIconColor = Color.WHITE&0xDFFFFFFF;										// 工具栏图标颜色
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;														// 已绑定到服务
	/**
	 * Set as soon as onStart or playTrackAt calls bindService, so a later onStart does not bind again
	 * while the first connection is still pending.
	 */
	private boolean bindRequested = false;														// 绑定请求
	/**
	 * These five flags gate the context and options menu entries; they are private and never
	 * reassigned in this class, so every entry they guard is offered.
	 */
	private boolean ringtoneEnabled = true;														// 铃声启用
	private boolean notificationEnabled = true;													// 通知启用
	private boolean alarmEnabled = true;														// 闹钟启用
	private boolean shareEnabled = true;														// 共享启用
	private boolean shareMenuEnabled = true;													// 共享菜单启用
	/**
	 * Flipped on each blinker tick so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;															// 闪烁打开
	/**
	 * Created while the activity is constructed, so posted runnables run on the thread that built
	 * it; dialog changes from lookup callbacks go through it.
	 */
	final Handler handler = new Handler();														// 处理
	/**
	 * Filled in onCreate from the default display's rotation; -1 until then.
	 */
	private int displayRotation = -1;															// 显示旋转
	// ---------------------------------------------------------------------------------------------------------------------------
	private ServiceConnection   serviceConnection = new ServiceConnection() {                   // 服务连接
	    // The binder must be a LocalBinder from this process; any other binder fails the cast. On
	    // connect the playback UI is refreshed, then the service's playlist is reconciled with this
	    // activity's playlist, and the shuffle and repeat indicators are updated last.
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {             // 当服务链接
	        audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
	        serviceBound = true;                                                                // 服务约束等于真
	        refreshPlaybackUi();                                                                // 刷新播放用户接口
	        // A service that is already paused when the connection comes up starts the blinking
	        // time label at once, matching what the Paused broadcast does later.
	        if (audioService.getState() == AudioService.PlaybackState.Paused) {
	        	if (blinker != null) {
	        		blinker.start();
	        	}
	        }
	        if (playlist != null) {                                                             // 播放列表不为空
	            if (audioService != null) {                                                     // 音频服务不为空
	                Playlist servicePlaylist = audioService.getPlaylist();
	                if (servicePlaylist != null && servicePlaylist.size() != 0) {               // 服务有播放列表
	                    // When both lists describe the same playlist, the activity adopts the
	                    // service's object so index and mode changes made on either side are seen
	                    // by both.
	                    if (playlist.isSameAs(servicePlaylist)) {
	                        playlist = servicePlaylist;                                         // 更新播放列表
	                        // Start position 0 and auto resume off make the next play command
	                        // start the chosen track from its beginning.
	                        audioService.startPosition = 0;
	                        audioService.setAutoResume(false);
	                        // 更新列表
	                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	                        // The adapter may not exist yet if refreshList has not run; then the
	                        // list keeps showing the older object until it does.
	                        if (adapter != null) {
	                            adapter.setPlaylist(servicePlaylist);                           // 更新适配器播放列表项目
	                        }
	                    }
	                }
	                else {                                                                      // 服务没有播放列表
	                    // The service had no tracks, so it is given this playlist without any play
	                    // command being sent.
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                    audioService.setAutoResume(false);
	                }
	                // Playing here covers the case where the playlist was ready before the service
	                // connected, since refreshList only plays once audioService is set.
	                if (pendingPlay) {                                                         // 待播放
	                    playTrackAt(0);                                                         // 播放曲目
	                    pendingPlay = false;                                                   // 待播放等于假
	                }
	            }
	        }
	        // The indicators come from saved preferences rather than the playlist, so they match
	        // what the shuffle and repeat buttons will toggle from.
	        updateShuffleIndicator(getSavedShuffleMode());
	        updateRepeatIndicator(getSavedRepeatMode());
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {                           // 当服务不可连接
	    	// bindRequested stays true here, so onStop still calls unbindService for a connection
	    	// whose service went away.
	    	serviceBound = false;
	    }
	};
    private ServiceConnection   cacheConnection = new ServiceConnection() {                     // 缓存连接
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {             // 当服务链接
            // The binder is cast the same way as for AudioService; onStop unbinds this connection
            // whenever a bind was requested.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;                                                                  // 缓存约束等于真
            // Points the cache service at the data file named for this activity before any cache
            // lookups are made through it.
            cacheService.switchCache("Audio197240_cache.dat");                                  // 切换缓存文件
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;                                                                 // 缓存约束等于假
            // The cache store reference is dropped when the cache service goes away.
            cacheStore = null;                                                           // 缓存存储为空
        }
    };
    /**
     * BlinkTimer runs this on each tick; the Paused state starts it, while Preparing, Playing and
     * Stopped stop it and force the label back to visible.
     */
    private BlinkTimer 				blinker = new BlinkTimer(new Runnable() { 		// 当前时间闪烁
    	@Override
    	public final void run() { 
    		// currentTimeView is null until setCurrentTimeText first looks it up, and the tick
    		// does nothing until then.
    		if (currentTimeView != null) {
    			if (blinkOn) {
    				currentTimeView.setVisibility(View.VISIBLE);
    			}
    			else {
    				currentTimeView.setVisibility(View.INVISIBLE);
    			}
    			blinkOn = blinkOn ? false : true;
    		}
    	}
    } );
	/**
	 * refreshPlaybackUi starts this loop; each run copies the service position to the seek bar and
	 * time label and schedules itself 1000 ms later.
	 */
	private Runnable progressRunner = new Runnable() {											// 运行的进展
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) { 	
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position to report, and the label
					// is reset to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);		// 设定位置
						setCurrentTimeText("0:00");			// 设定当前时间文字
					}
					// Rescheduling only while playing ends the loop on pause or stop; the Playing
					// broadcast calls refreshPlaybackUi, which starts it again.
					if (audioService.isPlaying()) { 		// 音频服务为正在播放
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};
	// ---------------------------------------------------------------------------------------------------------------------------
    private String describeTrack(AudioItem audioItem) {                                         // 描述音轨
        String message = "";
        if (audioItem != null) {                                                                // 音轨项目不为空
            if (audioItem.title != null && audioItem.title.length() > 0) {                      // 音轨项目标题不为空
                message = audioItem.title;
                String album = audioItem.album;                                                 // 音轨专辑
                String artist = audioItem.artist;                                               // 音轨歌手
                String year = audioItem.year;                                                   // 音项年份
                final boolean albumNotEmpty = album != null && album.length() > 0;
                final boolean artistNotEmpty = artist != null && artist.length() > 0;
                final boolean yearNotEmpty = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts is non-empty,
                // and each part after the first is preceded by ", ".
                if (albumNotEmpty || artistNotEmpty || yearNotEmpty) {
                    message += " (";
                    if (albumNotEmpty) {
                        message += album;
                        if (artistNotEmpty) {
                            message += ", " + artist;
                        }
                        if (yearNotEmpty) {
                            message += ", " + year;
                        }
                    }
                    else if (artistNotEmpty) {
                        message += artist;
                        if (yearNotEmpty) {
                            message += ", " + year;
                        }
                    }
                    else if (yearNotEmpty) {
                        message += year;
                    }
                    message += ")";
                }
                // Streams also get their address after a space, so a listener can open the same
                // stream.
                if (audioItem.isStream()) {                                                      // 音轨项目为电台
                    if (message.length() > 0) {                                                 // 消息长度大于零
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
            else {                                                                              // 音轨项目标题为空
                // With no title, the uri stands in for the message; with neither, the message
                // stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {                      // 音轨项目统一资源定位路径不为空
                    message = audioItem.uri;                                                    // 消息等于音轨项目统一资源定位路径
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
    /**
     * Records the action and position first so the dialog callbacks and onRequestPermissionsResult
     * can find them. Without the storage permission it either explains via a confirm dialog or
     * asks directly; with it, the action runs at once.
     */
    private void requestStoragePermission(final int requestCode, final int id) {				// 请求存储权限
		this.pendingRequestCode = requestCode;													// 悬而未决的请求代码
		this.pendingItemId = id;																// 悬而未决的项目ID
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {								// 权限未授予
			// The rationale dialog is shown only when Android reports that the user refused
			// before; its OK button asks for the permission using the saved action code as the
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(	// 应该显示请求权限理由
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog passes the same listener for both buttons, so
								// the button is told apart by its id here.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the action code 1 to 3, which
									// onRequestPermissionsResult maps back to a ringtone type.
									ActivityCompat.requestPermissions(Audio197240.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or by touching outside it abandons
								// the pending action the same way as the cancel button.
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// 无需解释，直接请求权限
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already held: codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION
			// and TYPE_ALARM; any other code does nothing.
			switch (requestCode) {
				case 1:
					setTrackAs(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after acting so a later onActivityResult for code 50 does not repeat the
			// action.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}
    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than age
     * milliseconds; onCreate passes 24*60*60*1000 = 86,400,000 ms, one day. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long age) {														// 载入播放列表
	    Intent pmIntent = new Intent(														   // 播放列表管理器意图
			    "com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.LOAD",	// 加载
			    null,																		// URI
			    this,																		// Context
			    Audio197240_PlaylistManager.class											 	// IntentServices
		);
	    // The file name must match the one used by savePlaylist and expandPlaylist, or a load
	    // would never find what they wrote.
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME",		// 文件名
			    "Audio197240_playlist.json"													// 文件名
		);
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",	// 最大时效
			    age																			// 时效
		);
	    startService(pmIntent);																	// 开始服务
    }
    /**
     * Clears the pending lookup at once, then does all dialog work through the handler. It closes
     * progress dialog 3, fills the trackInfo fields from the item and the optional server result,
     * and shows dialog 2, whose onPrepareDialog fills its views.
     */
    void showTrackInfo (final AudioItem item, final DownloadResult result) {						// 显示音轨信息
    	pendingLoadTask = null;
    	pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	removeDialog(3);
                	// result is compared by reference with DownloadResult.empty(); for that object
                	// or null only the item title is shown and the server section stays empty.
                	if (result != null && result != DownloadResult.empty()) {
	                	String nl = System.getProperty("line.separator");
	                	// With a song title from the server, the title becomes the item title, a
	                	// blank line, then the song title.
	                	if (result.getSongTitle().length() > 0) {
	                		trackInfoTitle = item.title + nl + nl + result.getSongTitle();
	                	}
	                	else {
	                		trackInfoTitle = item.title;
	                	}
	            		// The server section lists online or offline (serverStatus other than 0
	            		// counts as online), then current and unique listeners, peak, maximum and
	            		// bitrate, one per line using the platform line separator.
	            		trackInfoShoutcast = result.serverStatus != 0 ? 
	            				getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
	            		trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
	            		trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
	            		trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
	            		trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, result.bitrate);
                	}
                	else {
                		trackInfoTitle = item.title;
                		trackInfoShoutcast = "";
                	}
            		// Artist, album and year are blanked here, so updateTrackInfoViews hides those
            		// three sections for this path.
            		trackInfoArtist = "";
            		trackInfoAlbum = "";
            		trackInfoYear = "";
            		trackInfoDescription = item.description;
            		// Each new result is shown from the top of its scroll view.
            		trackInfoScrollY = 0;
            		showingTrackInfo = true;
            		// showDialog creates dialog 2 on first use, then calls onPrepareDialog, which
            		// refills the views because showingTrackInfo was just set.
            		showDialog(2);
                	isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Clears the running lookup and the item it is for, once its result is in or it has failed.
     */
    void clearLoadingState() {																			// 清除加载状态
    	pendingLoadTask = null;
    	pendingTrackItem = null;
    }
    /**
     * Fills the track info dialog's views from the trackInfo fields. Before dialog 2 is first
     * created there are no views, and nothing is done.
     */
    void updateTrackInfoViews() {																		// 更新音轨信息视图
        if (trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                }
                else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each section is a heading, a divider line and a text view; all three show when the
            // value is non-empty and are set to GONE otherwise, and any of them missing from the
            // layout is skipped.
            View v = (View)trackInfoView.findViewById(R.id.artist_heading);
            View v2 = (View)trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            v = (View)trackInfoView.findViewById(R.id.album_heading);
            v2 = (View)trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            v = (View)trackInfoView.findViewById(R.id.year_heading);
            v2 = (View)trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            v = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
            v2 = (View)trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            v = (View)trackInfoView.findViewById(R.id.description_heading);
            v2 = (View)trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before layout would be limited by the old content height, which
                    // matters when a saved offset is restored after rotation.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) { 	
						sv.post(new Runnable() {
							@Override
							public final void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
                }
            }
            else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Readies dialog 2 for another track: its text is shown from the top.
     */
    void prepareTrackInfoDialog() {																	// 准备音轨信息对话框
    	trackInfoScrollY = 0;
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the service
     * is playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {                                       	 			// 更新播放暂停按钮
    	// Pause shows only when the caller says the service plays and the service is also playing
    	// this screen's playlist; playing another list leaves Play visible here.
    	boolean activeIsPlaying = isPlaying && this.isPlayingThisPlaylist();											// 播放标记
        // Each button is found on first use and kept; a layout without it leaves the field null
        // and that button is skipped.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (activeIsPlaying) {
	        	playButton.setVisibility(View.GONE);
	        }
	        else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (activeIsPlaying) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }
    private boolean isNewHtml(String uri) {                                                                 // 是新的HTML
        // A null uri counts as not new; any other uri is new unless it equals lastBadHtml.
        return (uri == null ? false : (!uri.equals(lastBadHtml)));
    }
    /**
     * Both buttons share one click listener and cancel gets its own, so callers must switch on the
     * button id and handle cancel separately.
     */
    private void showConfirmDialog(String message,                                                   		// 显示确认对话框
            DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    private void updateShuffleIndicator(Playlist.PlaylistMode type) {                                       // 更新洗牌指示器
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any
            // other mode reset the shuffle icon and tint it with toolbarIconColor.
            switch (type) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * indicator, list, preferences and toast, in that order. A null or empty toast text shows no
     * message, as from the options menu.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {                               	// 设置洗牌模式
    	if (playlist != null) {
    		playlist.playlistMode = mode;
    		if (mode == Playlist.PlaylistMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	// A service that is not bound yet, or has no playlist, just gets the mode from preferences
    	// later.
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;	// 服务播放列表
    	if (servicePlaylist != null) {
    		servicePlaylist.playlistMode = mode;
    		if (mode == Playlist.PlaylistMode.SHUFFLE) {
        		if (playlist != null) {
        			// The local list was just shuffled. If the service's list already has the same
        			// order (as when it is the same object), it is left alone; otherwise it gets its
        			// own shuffle.
        			if (!servicePlaylist.hasSameTracks(playlist)) {
        				servicePlaylist.shuffle();
        			}
        		} 
        		else {
        			servicePlaylist.shuffle();
        		}
    		}
    	}
    	updateShuffleIndicator(mode);
    	// recyclerView is set in onCreate; the list is redrawn because shuffling changes the order
    	// it shows.
    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    	// This named preferences file, opened with mode 0 (private), is the one
    	// getSavedShuffleMode and getSavedRepeatMode read, so the choice outlives the screen.
    	SharedPreferences settings = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", 0);		// 偏好设置
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			// commit writes synchronously, so an immediate getSavedShuffleMode, as in
    			// onPrepareOptionsMenu, sees the new value.
    			editor.commit();
    		}
    	}
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode type) {                                       	// 更新重复模式
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
	        // OFF shows the plain repeat icon in toolbarIconColor, ONE_TRACK the repeat-one icon
	        // in accentColor, ALL_TRACKS the plain icon in accentColor; unknown modes look like
	        // OFF.
	        switch (type) {
	            case OFF:
	            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case ONE_TRACK:
	            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            	indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	                break;
	            case ALL_TRACKS:
	            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	            	indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	                break;
	            default:
	            	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
        }
    }
    /**
     * Sets the service first and then the local playlist, so both play with the same rule even
     * when they are different objects; the choice is then saved like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {                               	// 设置重复模式
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	updateRepeatIndicator(mode);
    	SharedPreferences settings = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", 0);		// 偏好设置
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
    }
    /**
     * Explains why the write-settings permission is needed, and on OK opens the system screen for
     * this package with request code 50. onActivityResult continues from there; refusing or
     * cancelling drops the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int id) {		// 请求写设置权限
		this.pendingRequestCode = requestCode;
		this.pendingItemId = id;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The screen is opened for the package name given literally here;
								// it has to match the app's package for the grant to apply to this
								// app.
								intent.setData(Uri.parse("package:" + "com.jallalio.musicsongplayer"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}
    /**
     * Hands a freshly loaded or expanded playlist to the service without disturbing other
     * playback. If the service holds a list that is neither this screen's playlist nor the loaded
     * one, nothing changes. Otherwise the loaded list takes the service's current track and state,
     * and it replaces the service's playlist.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {                                             // 应用加载播放列表
	    if (audioService != null) {                                                                         // 音频服务不为空
	        if (loadedPlaylist != null) {                                                                   // 加载的播放列表不为空
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist != null) {                                                              // 服务播放列表不为空
	                Playlist.logState();
	                // The service is playing this screen's old playlist when this test fails; then
	                // only its state is copied, and no index lookup is needed.
	                if (!servicePlaylist.matches(playlist)) {
	                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
	                        return;
	                    }
	                    // 服务正在播放相关播放列表
	                    int index = servicePlaylist.getCurrentIndex();                                  // 索引
	                    // The service's index is reused only while it still points at the item
	                    // being played. If, say, index 3 now holds another track, the current item
	                    // is looked for in the loaded list, first as an item and then by uri, for
	                    // example found at 5.
	                    if (index == -1 ||
	                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
	                        // 在新播放列表中查找当前音频项目
	                        AudioItem currentItem = audioService.getCurrentItem();
	                        if (currentItem != null) {
	                            index = loadedPlaylist.indexOf(currentItem);
	                            if (index == -1) {
	                                index = loadedPlaylist.indexOfUri(currentItem.uri);
	                            }
	                        }
	                        else {
	                            index = -1;
	                        }
	                    }
	                    // An index of -1 or outside the loaded list leaves the loaded list's own
	                    // current index unchanged.
	                    if (loadedPlaylist.isValidIndex(index)) {
	                        loadedPlaylist.setCurrentIndex(index);
	                    }
	                }
	                loadedPlaylist.playbackState = audioService.getState();
	            }
	            // With no service playlist the loaded list is set directly; startPosition 0 makes
	            // the next play start its track from the beginning.
	            audioService.setPlaylist(loadedPlaylist);
	            audioService.startPosition = 0;
	        }
	    }
	}
    private void showToast(String text) {                                                                   // 显示提示消息
        // Empty or null text shows nothing; otherwise the one reused Toast gets the new text and
        // is shown again.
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
     * -1 means no color was supplied: the accent is then read from the toolbar theme's primary
     * text color, if that theme attribute resolves. Icon color starts as the accent and is
     * replaced by the theme's secondary text color computed with the accent when the theme
     * resolves. The results tint the playback controls and labels.
     */
    private void applyThemeColors(int themeColor) {												// 应用主题颜色
        if (themeColor == -1) {																	// 未指定颜色
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);			// 工具栏主题
            // A resource id of 0 means the toolbar_theme attribute is not set, and accentColor
            // keeps its previous value.
            if (style != 0) {
            	accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, style)); 	// 重点颜色
            }
        }
        else {
        	accentColor = themeColor;
        }
		toolbarIconColor = accentColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);		// 工具栏主题
        if (style != 0) {
        	toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), accentColor);		// 工具栏图标颜色
        }
        // Controls and time labels take accentColor; the shuffle and repeat icons take
        // toolbarIconColor, which their indicator methods replace with the accent when a mode is
        // active.
        ImageView iv = (ImageView)findViewById(R.id.play);						// 图像视图
    	if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
        iv = (ImageView)findViewById(R.id.pause);							// 图像视图
    	if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView tv = (TextView)findViewById(R.id.track_title);				// 文字视图
    	if (tv != null) {
    		tv.setTextColor(accentColor);
    	}
    	tv = (TextView)findViewById(R.id.time_current);						// 文字视图
    	if (tv != null) {
    		tv.setTextColor(accentColor);
    	}
        iv = (ImageView)findViewById(R.id.prev);						// 图像视图
    	if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
        iv = (ImageView)findViewById(R.id.next);						// 图像视图
    	if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
        iv = (ImageView)findViewById(R.id.indicator_shuffle);				// 图像视图
    	if (iv != null) {
        	iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
        iv = (ImageView)findViewById(R.id.indicator_repeat);				// 图像视图
    	if (iv != null) {
    		iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
    	tv = (TextView)findViewById(R.id.time_total);						// 文字视图
    	if (tv != null) {
    		tv.setTextColor(accentColor);
    	}
    }
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and that a ringtone is only set on a device
     * with telephony. Then SetRingtoneService is started with the item, the playlist folder and
     * the ringtone type. Each failed check shows its own long toast instead.
     */
    private void setTrackAs(int position, int type) {                                                       // 设置音轨
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// 在后台服务中设置铃声
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// 没有外部存储
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}
    /**
     * Looks up the total time label on first use and caches it; a layout without it makes this a
     * no-op.
     */
    private void setTotalTimeText(String s) {															// 设置总时间文本
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(s);
    	}
    }
	/**
	 * Marks the index current, then plays only if the adapter has an item there and the service is
	 * known. The service gets this playlist with start position 0 and auto resume off, and a play
	 * intent carrying the track index. A service that is not bound yet is bound with that same
	 * intent, and its connection callback refreshes the controls.
	 */
	private void playTrackAt(int index) {																// 播放指定音轨
		if (playlist != null) {
	    	playlist.setCurrentIndex(index);
		}
    	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();				// 回收视图适配器
    	// The item is taken from the adapter, so an index outside what the adapter shows plays
    	// nothing even though the playlist index was already set.
    	AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;		// 项目
    	if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent audioIntent = new Intent(											// 音频意图
				audioService.getPlayAction(),										// 操作
				null,																// URI
				this,																// Context
				audioService.getClass()												// 音频服务
			);
			audioIntent.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX", index);	
			startService(audioIntent);
			// refreshPlaybackUi only writes the title while trackTitleView is null, so dropping it
			// here makes the next refresh show the new now-playing text.
			trackTitleView = null;
			// bindRequested is set before bindService so onStart does not bind a second time while
			// this bind is pending.
			if (!serviceBound) { 	
				bindRequested = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
    	}
	}
	/**
	 * Same lazy lookup as the total time label; the blinker reads this cached field too.
	 */
	private void setCurrentTimeText(String s) {															// 设置当前时间文本
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
    private String typeLabel(int type) {                                                                    // 类型标签
        String label;
        // Callers only pass the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    /**
     * Registers an empty playlist carrying this list's id, saved modes and class name as the
     * manager's current playlist, then asks the manager to expand it from the four resource arrays
     * and save the result. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * progress indicator stays up until one of them hides it.
     */
    private void expandPlaylist() {																	// 扩展播放列表
	    Intent pmIntent = new Intent(														   // 播放列表管理器意图
			    "com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.EXPAND",	// 扩展
			    null,																		// URI
			    getApplicationContext(),													// Context
			    Audio197240_PlaylistManager.class											 	// IntentServices
		);
	    // The builder is built before the intent is sent, so the manager already holds the target
	    // playlist when it starts expanding.
	    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);				// 播放列表生成器
	    // Same id as the playlist built directly from resources in onCreate.
	    builder.id = "Audio197240/playlist_670741_612854_197240";						// 播放列表ID
	    builder.source = Playlist.PlaylistSource.AUTOMATIC;								// 播放列表的源
	    builder.playlistMode = getSavedShuffleMode();										// shuffle播放列表
	    builder.repeatMode = getSavedRepeatMode();											// 重复播放列表
	    builder.className = getClass().getName();									// 播放列表的活动类名
	    Audio197240_PlaylistManager.setCurrentPlaylist(builder.build());				// 设置目前的播放列表
	    pmIntent.putExtra(													 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.FILES_RES_ID",	// 文件
	    		R.array.Audio197240_track_files
	    );
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.TITLES_RES_ID",	// 标题
	    	    R.array.Audio197240_track_titles
	    );
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",	// 描述
	    		R.array.Audio197240_track_descriptions
	    );
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",	// 类型
	    		R.array.Audio197240_track_types
	    );
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME",		// 文件名
		        "Audio197240_playlist.json"													// 文件名
		);
	    // Saving after expanding lets a later loadPlaylist read the expanded list from the file.
	    pmIntent.putExtra(														 				// 播放列表管理器额外
	    		"com.jallalio.musicsongplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING",	// 扩展后保存
			    true
		);
	    startService(pmIntent);																	// 开始服务
	    showProgressIndicator();																// 显示进度指示器
	}
	/**
	 * statusText is written even when the label is missing, so the text still survives recreation.
	 */
	private void setTrackTitle(String title) {                                                              // 设置音轨标题
	    statusText = title;
	    if (trackTitleView == null) {
	    	trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(title);
	    }
	}
	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
	 * the list position saved in onPause. A pending first play starts only if the service is
	 * stopped, or paused on a different playlist, so playback already under way is not restarted.
	 */
	private void refreshList() {																		// 刷新列表
	    if (recyclerView != null) {				// 回收视图
	        if (recyclerView.getAdapter() == null) {
	            recyclerView.setAdapter(												// 设置适配器
	            		new AudioListAdapter(
						    	this, 																// 上下文
						    	this,																// 播放请求侦听器
						    	this,																// 上下文菜单创建者
						    	playlist,															// 播放列表
                                R.layout.audio_list_row_audio197240                               // 音频列表行
					    	)
	            );
	        }
	        else {
		        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();		// 回收视图适配器
				if (adapter != null) {
	                adapter.setPlaylist(playlist);								// 设置播放列表
				}
	        }
		    // getPreferences is the activity's own private file, separate from the shared file
		    // that holds the shuffle and repeat modes; saveListPosition writes the same
		    // "listIndex" key.
		    SharedPreferences settings = getPreferences(MODE_PRIVATE);								// 偏好设置
		    if (settings != null) {
			    int listIndex = settings.getInt("listIndex", 0);	// 列表索引
			    if (layoutManager != null) {
			    	layoutManager.scrollToPosition(listIndex);
			    }
		    }
	        if (pendingPlay) {						// 是否待播放
	    		if (playlist != null) {
	    			if (audioService != null) {			// 音频服务		
	    				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
	    				if (audioService.isStopped() ||
	    					(audioService.isPaused() && !samePlaylist)) {
	                        playTrackAt(0);                                                         // 播放曲目
	    				}
	    				// pendingPlay is cleared only once the service is known, so a refresh
	    				// before binding leaves the first play to onServiceConnected.
	    				pendingPlay = false;
	    			}
	    		}
	    	}
	    }
	}
    /**
     * Reads the saved mode with SEQUENTIAL as the default. mode stays null only if
     * getSharedPreferences returns null; then the playlist's mode, the service's mode and
     * SEQUENTIAL are tried in that order.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {											// 获得保存洗牌模式
	    Playlist.PlaylistMode mode = null;
	    SharedPreferences settings = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", 0);		// 偏好设置
	    if (settings != null) {
	    	String name = settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()); //默认名称
	    	// valueOf throws IllegalArgumentException for a stored name that is not a PlaylistMode
	    	// constant; setShuffleMode only ever stores mode.name().
	    	mode = Playlist.PlaylistMode.valueOf(name);
	    }
	    if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.playlistMode;
	    	}
	    	else if (audioService != null) {
	    		mode = audioService.getPlaylistMode();
	    	}
	    	else {
	    		mode = Playlist.PlaylistMode.SEQUENTIAL;
	    	}
	    }
	    return mode;
	}
    /**
     * Same scheme as the shuffle mode with OFF as the default; the fallbacks are only reached when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {												// 获得保存重复模式
	    Playlist.RepeatMode mode = null;
	    SharedPreferences settings = getSharedPreferences("com.jallalio.musicsongplayer.AudioActivity", 0);		// 偏好设置
	    if (settings != null) {
	    	String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); // 默认名称
	    	mode = Playlist.RepeatMode.valueOf(name);
	    }
	    if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.repeatMode;
	    	}
	    	else if (audioService != null) {
	    		mode = audioService.getRepeatMode();
	    	}
	    	else {
	    		mode = Playlist.RepeatMode.OFF;
	    	}
	    }
	    return mode;
	}
    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state and current index.
     */
    private void saveListPosition() {							// 保存列表位置
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
            	index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                    	editor.putString("playerState", playlist.playbackState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onStop or a
                    // refresh expansion runs.
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingThisPlaylist() {					// 是否正在播放这个列表
    	// False whenever the service or playlist is unknown, and otherwise defers to
    	// Playlist.isSameAs against the service's current list.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    private boolean canWriteSettings() {																	// 可以写设置
		// Before Android 6.0 (API 23) the write-settings permission is granted at install, so no
		// settings screen is needed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
    private boolean isPhoneCapable() {																	// 设备具备电话功能
		final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);		// 电话管理器
		// Without a TelephonyManager the device is treated as phone-capable; PHONE_TYPE_NONE, as
		// on a device with no telephony, hides the ringtone entry and makes setTrackAs refuse
		// ringtones.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
     /**
      * Swaps the refresh item for an indeterminate progress view, or, when the menu is not built
      * yet, sets progressPending so onCreateOptionsMenu does it later.
      */
     private void showProgressIndicator() {																// 显示进度指示器
        if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    /**
     * Clears progressPending in both branches, so a spinner that was only pending will not show
     * when the menu is built.
     */
    private void hideProgressIndicator() {																// 隐藏进度指示器
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
    	progressPending = false;
    }
    /**
     * Looks the seek bar up again on every call, since onStop clears it. It is enabled only while
     * the service plays this playlist; then it takes the duration as its maximum, the current
     * position and total time are shown, and the one-second update loop starts if the service is
     * playing. In any other case the seek bar is just disabled.
     */
    private void refreshPlaybackUi() {																	// 刷新播放用户接口
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	if ((audioService != null) && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the service's duration, in the same units as
					// getCurrentPosition, so progress values and seeks line up with the track.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
		        	}
	    			int position = audioService.getCurrentPosition();
	    			if (position != -1) {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
		    		}
	    			else {
	    				seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}
		    		// -1 means the duration is not known and shows as 0:00.
		    		int totalTime = audioService.getDuration();
		    		if (totalTime != -1) {
		    			setTotalTimeText(TimeFormatter.format(totalTime));
		    		}
		    		else {
		    			setTotalTimeText("0:00");
		    		}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
				else {
	                seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh; it replaces the previous one rather
				// than adding to it.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() { 						   			// 滑动条变化监听器
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek; the setProgress calls made by the update loop
							// and the broadcasts arrive with fromUser false and move nothing.
							if (fromUser && (audioService != null)) {   
					        	if (isPlayingThisPlaylist()) {
					        		audioService.seekTo(progress);
					        	}
					        	setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					} );
		    	// Play/pause are only corrected on this path; when the bar is disabled the buttons
		    	// keep their last state.
		    	updatePlayPauseButtons(audioService.isPlaying());
	        }
	    	else {
	    		seekBar.setEnabled(false);
	    	}
    	}
    }
    /**
     * Registers the current playlist with the manager and asks it to write it to the same file
     * that loadPlaylist reads; the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {															// 保存播放列表
		Intent pmIntent = new Intent(															// 播放列表管理器意图
				"com.jallalio.musicsongplayer.Audio197240.PlaylistManager.action.SAVE",	// 保存
				null,																	// URI
				this,																	// Context
				Audio197240_PlaylistManager.class										// IntentServices
		);
		pmIntent.putExtra(																		// 播放列表管理器额外
				"com.jallalio.musicsongplayer.PlaylistManager.extra.FILENAME",		// 文件名
				"Audio197240_playlist.json"												// 文件名
		);
	    Audio197240_PlaylistManager.setCurrentPlaylist(playlist);						// 设置目前的播放列表
		startService(pmIntent);																// 开始服务
	}
	@Override
	public void onPlayRequested(int position) {							// 播放请求
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}
	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the list position; onContextItemSelected reads both back. An item
	 * that is null gets the generic header and no info entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {		// 创建上下文菜单
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires a phone-capable device, matching the check in
				// setTrackAs.
				if (ringtoneEnabled && isPhoneCapable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}        	
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }					// 获取活动类型分析
	@Override
	protected boolean getHandleCustomWindowColor() {									// 获取处理自定义窗口颜色
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {										// 获取父类名称数组
		// The parent class names come from a resource array rather than being fixed here.
		return getResources().getStringArray(
				R.array.activity_000_classes     									 	// 数组
		);
	}
	@Override
	protected boolean isDetailActivity() {												// 是详细活动
		return false;
	}
	@Override
	protected boolean isParentReachable() {												// 上级是否可达
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() { 												// 是工具条启用
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		// 在活动结果
	    // 50 is the request code used when opening the write-settings screen; the result code is
	    // ignored and canWriteSettings is asked directly instead.
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	        	// If the grant went through, the flow moves on to the storage permission with the
	        	// saved action and position; both must still be set.
	        	if (pendingRequestCode != -1  && pendingItemId != -1) {
	        		requestStoragePermission(pendingRequestCode, pendingItemId);
	        	}
	        }
	        else {
	        	pendingRequestCode = -1;
	        	pendingItemId = -1;
	        }
	    }
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {													// 按下返回键
		super.onBackPressed();
	}
	@Override
	public void onClick(View view) {											// 点击时
		if (view != null) {
			final int id = view.getId();
			// Play hands this playlist to the service and starts its current index (0 without a
			// playlist). Unlike playTrackAt it sends no bind, so it needs the service already
			// connected.
			if (id == R.id.play) {													// 播放
	    		if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null,		// 音频意图
								this, audioService.getClass());
					audioIntent.putExtra("com.jallalio.musicsongplayer.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
	    		}
			}
			else if (id == R.id.pause) {											// 暂停
	    		// Pause and stop are plain intents to the service and act on whatever it is
	    		// playing, even another playlist.
	    		if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,		// 音频意图
								this, audioService.getClass());
					startService(audioIntent);
	    		}
			}
			else if (id == R.id.stop) {												// 停止
	    		if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null,		// 音频意图
								this, audioService.getClass());
					startService(audioIntent);
	    		}
			}
			else if (id == R.id.prev) {												// 上一首
			    // While the service plays this playlist, Prev goes to the service; otherwise only
			    // the local current index moves and the list is redrawn, with no sound.
			    if (isPlayingThisPlaylist()) {
			        Intent prevIntent = new Intent(audioService.getRewindAction(), null,		// 音频意图
			                    this, audioService.getClass());
			        startService(prevIntent);
			    }
			    else if (playlist != null) {
			        playlist.previous();
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();		// 适配器
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
                    }
			    }
			    else {
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
			else if (id == R.id.next) {												// 下一首
                // Next mirrors Prev; the local step is marked MANUAL so the playlist can treat it
                // as a user skip.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null,     // 音频意图
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);              // 手动下一首
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();       // 适配器
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			else if (id == R.id.indicator_shuffle) {								// 洗牌指示器
				// The toggle reads the saved mode rather than the playlist, so it works before any
				// playlist or service exists.
				if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {									// 重复指示器
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each new mode.
				Playlist.RepeatMode mode = getSavedRepeatMode();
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
	@Override
	public boolean onContextItemSelected(MenuItem item) {					// 上下文项目被选择
		boolean handled = false;
		// The item id holds the list position set in onCreateContextMenu; -1 sends the item to
		// super unhandled.
		int trackIndex = item.getItemId();		// 音轨索引
		if (trackIndex != -1) {
			// Groups 1 to 3 start the ringtone flow, 4 shares, 6 opens track info, 11 and 12
			// download with and without autoplay, 13 cancels a download, 19 deletes a cached file,
			// 14 and 15 play, and 16 to 18 pause, stop or restart the current track. Any other
			// group goes to super.
			switch (item.getGroupId()) {		// 菜单组
				case 1:
					if (ringtoneEnabled) {
						// Where settings can already be written, as below API 23, the flow goes
						// straight to the storage permission; otherwise the settings screen comes
						// first.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;		// 意图
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String s = describeTrack(audioItem);
								// A share with an empty description falls back to naming the app.
								if (s.length() == 0) {
									s = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
			        			intent.setType("text/plain");
			        			intent.putExtra(Intent.EXTRA_TEXT, s);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
		    							Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
		        		if (intent != null) {
		        			startActivity(intent);
		        		}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Storing the item before showDialog(3) is what lets onPrepareDialog
							// start the lookup for it.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Only cacheable tracks that are not live streams can be downloaded;
                            // others are ignored without a message.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the uri and AUTOPLAY true starts the service to
                                // do it.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    final Intent downloadIntent = new Intent(                           // 下载
                                            "com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD",	// 下载
                                            null,                                                       // URI
                                            getApplicationContext(),                                    // Context
                                            AudioCacheService.class                                     // IntentServices
                                    );
                                    downloadIntent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
				case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    final Intent downloadIntent = new Intent(                           // 下载
                                            "com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD",	// 下载
                                            null,                                                       // URI
                                            getApplicationContext(),                                    // Context
                                            AudioCacheService.class                                     // IntentServices
                                    );
                                    downloadIntent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.jallalio.musicsongplayer.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
				case 13:
				    // Cancelling needs the bound cache service; without it the choice is silently
				    // dropped.
				    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                	        cacheService.cancelDownload(audioItem.uri);
                        }
				    }
                    break;
				case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting falls back to a DELETE intent to AudioCacheService when the
                            // service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent deleteIntent = new Intent(                                 // 删除
                                        "com.jallalio.musicsongplayer.AudioCache.action.DELETE",	// 删除
                                        null,                                                           // URI
                                        getApplicationContext(),                                        // Context
                                        AudioCacheService.class                                         // IntentServices
                                );
                                deleteIntent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
				// Both groups play the chosen track through playTrackAt, which also rebinds the
				// service if needed.
				case 14:
                    playTrackAt(trackIndex);
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    break;
                case 16:
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current track; otherwise nothing happens.
                    if (audioService != null && playlist != null) {
                        // 暂停此项目
                        boolean enabled = playlist.isSameAs(audioService.getPlaylist());              // 启用
                        enabled = enabled && playlist.isCurrentIndex(trackIndex);
                        if (enabled) {
                	        audioService.startPosition = 0;
                	        audioService.setAutoResume(false);
			                Intent audioIntent = new Intent(audioService.getPauseAction(), null,     // 音频意图
                                        this, audioService.getClass());
			                startService(audioIntent);
                        }
                    }
                    break;
                case 17:
                    // 停止此项目
                    if (audioService != null && playlist != null) {
                        boolean enabled = playlist.isSameAs(audioService.getPlaylist());              // 启用
                        enabled = enabled && playlist.isCurrentIndex(trackIndex);
                        if (enabled) {
                	        audioService.startPosition = 0;
                	        audioService.setAutoResume(false);
			                Intent audioIntent = new Intent(audioService.getStopAction(), null,     // 音频意图
                                        this, audioService.getClass());
			                startService(audioIntent);
                        }
                    }
                    break;
                case 18:
                    // 从头开始此项目
                    if (audioService != null && playlist != null) {
                        boolean enabled = playlist.isSameAs(audioService.getPlaylist());              // 启用
                        enabled = enabled && playlist.isCurrentIndex(trackIndex);
                        if (enabled) {
                	        audioService.startPosition = 0;
                	        audioService.setAutoResume(false);
                	        audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
			                enabled = true;
                        }
			            else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
			                enabled = true;
			            }
			            else {
			                enabled = false;
			            }
				        if (enabled) {
						    RecyclerView.Adapter adapter = recyclerView.getAdapter();       		// 适配器
						    if (adapter != null) {
						        adapter.notifyDataSetChanged();
						    }			    
						}
                    }
                    break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, chooses a
	 * playlist source, then sets volume keys, the ad, the rotation and the colors. When the
	 * manager is idle, an expandable playlist is loaded from file and any other is built from
	 * resources at once. When it is busy, the result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {										// 创建
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio197240_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);		// 视图存根
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();					// v
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
        ImageButton imgButton = (ImageButton)findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton)findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
        	imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
        	imgButton.setOnClickListener(this);
        }
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row layout does not change the RecyclerView's own size, so adapter changes need not
        // resize it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once and used later to look up the app title for share text.
        if (defaultColor == -1) {
        	defaultColor = ThemeHelper.getThemeColor(this);		// 默认颜色
        }
        boolean showTrackInfo = false;		// 显示音轨信息
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showTrackInfo is set when the dialog was showing or a lookup was in flight; it only
            // affects the load age below.
            showTrackInfo = showingTrackInfo;
            // Restored so isNewHtml keeps comparing with the same uri after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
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
            // A spinner that was pending before recreation is shown again once the menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a first play only happens if something sets it later.
        pendingPlay = false;		// 待播放
        if (!Audio197240_PlaylistManager.isLoadingOrExpanding(this)) {				// 不是加载或扩展
	    	playlistExpandable = Playlist.isExpandable(											// 可扩展的播放列表
		        this,																				// 上下文
		        R.array.Audio197240_track_types,								// 类型资源
		        R.array.Audio197240_track_files									// 文件资源
	        );
	    	if (playlistExpandable) {							// 播放列表是否可扩展
	            needRefreshAction = true;				// 需要刷新的动作
	            // With no info dialog involved, a saved file up to one day old (86,400,000 ms) is
	            // accepted; otherwise an age of 0 is passed.
	            loadPlaylist(!showingTrackInfo && !showTrackInfo ? 24*60*60*1000 : 0);
	        }
	        else {
	        	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);			// 播放列表生成器
	        	// The id must match the one expandPlaylist gives, so both sources describe the
	        	// same playlist.
	        	builder.id = "Audio197240/playlist_670741_612854_197240";			// 播放列表ID
		    	Playlist.PlaylistExpander resBuilder = builder.addTracks(this,
				    R.array.Audio197240_track_files,								// 文件 Res ID
				    R.array.Audio197240_track_titles,								// 标题 Res ID
				    R.array.Audio197240_track_descriptions,							// 描述 Res ID
				    R.array.Audio197240_track_types									// 类型 Res ID
			    );
		    	resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;							// 播放列表的源
		    	resBuilder.playlistMode = getSavedShuffleMode();								// shuffle播放列表
		    	resBuilder.repeatMode = getSavedRepeatMode();									// 重复播放列表
		    	resBuilder.className = getClass().getName();							// 播放列表的活动类名
			    playlist = resBuilder.build();							// 播放列表
		    	refreshList();														// 刷新列表
	        }
        }
        else {
	    	// On a fresh start the expandable flag is computed here; after recreation the saved
	    	// flags are kept as they are.
	    	if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(											// 可扩展的播放列表
			        this,																				// 上下文
			        R.array.Audio197240_track_types,											// 类型资源
			        R.array.Audio197240_track_files												// 文件资源
		        );
	    		needRefreshAction = playlistExpandable;
	    	}
	    	// A running expansion shows the spinner again; its PLAYLIST_EXPANDED broadcast hides
	    	// it.
	    	if (Audio197240_PlaylistManager.isExpanding(this)) {
	        	showProgressIndicator();
	        }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); 	// 内容广告 
    	final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); // 显示
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
		// -1 derives the accent from the toolbar theme; onToolbarSwatchReady can apply colors
		// again with a concrete text color later.
		applyThemeColors(-1);
	}
	/**
	 * Dialog 2 shows track info, and its OK and cancel both clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the lookup. Both are managed dialogs, so
	 * onPrepareDialog runs on each show and removeDialog forces a fresh create next time.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {						// 创建对话
        Dialog dialog;
        switch (id) {
        case 2:	// 音轨信息对话框
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView so updateTrackInfoViews and onSaveInstanceState
            // can reach the dialog's children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	@Override
                    	public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:	// 获取音轨信息进度对话框
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling with no task running leaves the dialog to dismiss itself; with a
                    // task it is interrupted and the dialog removed so the next show builds a new
                    // one.
                    if (pendingLoadTask != null) {
                        final boolean mayInterruptIfRunning = true;
						pendingLoadTask.cancel(mayInterruptIfRunning);
                        pendingLoadTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {										// 在创建选项菜单
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.audio_list_options_menu, menu);
	    // The share item is pinned to the action bar with the share icon; with sharing off it is
	    // removed from the menu.
	    if (shareMenuEnabled) {
	    	MenuItem menuItem = menu.findItem(R.id.share);
	    	if (menuItem != null) {
	    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (menuItem != null) {
	    			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		menuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    // The refresh item stays only for expandable playlists; keeping its reference lets a
	    // pending spinner appear as soon as the menu exists.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
	    }
	    else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(mi, menu, false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // super runs first, then the lookup is cancelled so its callbacks do not post into the
        // destroyed screen.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {							// 在项目选项被选择
	    boolean handled = false;
	    switch (item.getItemId()) {
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        handled = true;
		    	break;
			case R.id.refresh:
	        	// 刷新播放列表
				saveListPosition();
	        	expandPlaylist();
	        	handled = true;
		    	break;
	        case R.id.share:
	        	String s = "";
	        	// Share text uses the service's now-playing text unless it is the no_track text,
	        	// plus the uri for streams. Without a track in the service it describes the
	        	// playlist's current item, and with nothing at all it names the app.
	        	if ((audioService != null) && audioService.hasTrack()) {
    				String text = audioService.getNowPlayingText();
	        		if (text != null && text.length() > 0) {
	        			if (!text.equals(getString(R.string.no_track))) {
	        				s += getString(R.string.listening_to, text);
	        			}
	        		}
		        	AudioItem currentItem = audioService.getCurrentItem();
		        	if ((currentItem != null) && currentItem.isStream()) { 	
		        		if (s.length() > 0) {
		        			s += " ";
		        		}
		        		s += currentItem.uri;
		        	}
	        	}
	        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = describeTrack(playlist.getCurrentItem());
	        	}
	        	if (s.length() == 0) {
        			s = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, defaultColor));
	        	}
	        	Intent intent = new Intent(Intent.ACTION_SEND);		// 意图
        		intent.setType("text/plain");
        		intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);
	        	handled = true;
	        	break;
			case R.id.stop:
        		if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null,		// 音频意图
								this, audioService.getClass());
					startService(audioIntent);
        		}
	        	handled = true;
		    	break;
			// handled stays false for the shuffle items, so they are also passed to super after
			// the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
		    	break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		    	break;
			case R.id.repeat_mode_off:
		    	// Repeat choices are applied only with a playlist; otherwise super gets the item.
		    	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
			        handled = true;
		    	}
		    	break;
			case R.id.repeat_mode_single:
		    	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			        handled = true;
		    	}
		    	break;
			case R.id.repeat_mode_all:
		    	if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			        handled = true;
		    	}
		    	break;
	    }
	    if (!handled) {
	    	handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saving here, before onStop, means the list position is stored even when the screen is
		// only partly covered.
		saveListPosition();
        retainingConfig = false;
	}
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) { 
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled only while showingTrackInfo is true; otherwise it keeps its
        // previous views.
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem. Live streams go to a download task
            // unless the uri equals lastBadHtml, in which case the info is shown directly. Asset
            // tracks are read through an asset descriptor and other tracks by file path; each task
            // reports through a listener tied to this activity.
            final AudioItem item = pendingTrackItem; 	
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
                        // 下载和加载信息
                        DownloadListener remoteTask = new DownloadListener(new TrackDownloadListener(this, item));	// 显示加载的信息
                        pendingLoadTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                    else {
                        // For an already-seen stream uri the info task runs on the handler without
                        // contacting the server.
                        handler.post(new ShowTrackInfoTask(this, item));
                    }
                }
                else {
					pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, item);		// 显示加载的信息
                    // 看是否需要从内置资产或外部资源加载
                    if (item.isAsset()) {
                        TrackInfoAssetTask assetTask = new TrackInfoAssetTask(listener);
                        pendingLoadTask = assetTask;
                        try {
                            String path = item.uri;
                            // 将文件夹添加到路径中
                            final String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                    		AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Audio197240.this,
                                                getString(R.string.error_read_local_file, item.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        TrackInfoFileTask fileTask = new TrackInfoFileTask(listener);
                        pendingLoadTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up, so the dialog is closed and an
                // error shown, again through the handler.
                if (handler != null) {
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        removeDialog(3);
	                        Toast.makeText(
	                                Audio197240.this,
	                                R.string.error_no_track_info,
	                                Toast.LENGTH_LONG).show();
	                    }
	                });
                }
            }
        }
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Ticks the submenu entries that match the saved modes each time the menu opens; unknown
	    // repeat modes tick Off.
	    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
	    if (menuItem != null) {
	        SubMenu subMenu = menuItem.getSubMenu();
	        if (subMenu != null) {
	            Playlist.PlaylistMode mode = getSavedShuffleMode();
	            int itemId = mode == Playlist.PlaylistMode.SEQUENTIAL ?				// 项目ID
	                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	            menuItem = subMenu.findItem(itemId);
	            if (menuItem != null) {
                    menuItem.setChecked(true);
                }
	        }
	    }
	    menuItem = menu.findItem(R.id.repeat_mode);
	    if (menuItem != null) {
	        SubMenu subMenu = menuItem.getSubMenu();
	        if (subMenu != null) {
	            Playlist.RepeatMode mode = getSavedRepeatMode();					// 重复模式
	            int itemId = R.id.repeat_mode_off;		// 项目ID
	            switch (mode) {
	            	case OFF: itemId = R.id.repeat_mode_off; break;
	            	case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
	            	case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
	            	default: itemId = R.id.repeat_mode_off; break;
	            }
	            menuItem = subMenu.findItem(itemId);
	            if (menuItem != null) {
                    menuItem.setChecked(true);
                }
	        }
	    }
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone, notification and alarm actions; the saved
		// position says which track.
		switch (requestCode) {
			case 1: {
				// 如果请求被取消，结果数组为空。
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// 如果请求被取消，结果数组为空。
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// 如果请求被取消，结果数组为空。
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared after every result, granted or not, so a repeated callback
		// does nothing.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	@Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
        // the file if it is under a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio197240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	// 展开播放列表
	        	expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
            	// 加载播放列表
	        	loadPlaylist(24*60*60*1000);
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
	public Object onRetainCustomNonConfigurationInstance() {		// 保留自定义非配置实例
        // Marks that the activity is being kept across a configuration change; the next onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The in-flight item is saved so onCreate can restart its lookup after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); 
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
        // Read on each start so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this); 	// 播放器类型
		// Binds only when no connection exists and none is pending; the START action intent
		// carries player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.jallalio.musicsongplayer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // Playback broadcasts covered: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET");	// 铃声已设置
            filter.addAction("com.jallalio.musicsongplayer.SetRingtoneService.ERROR");			// 错误
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, filter);
            }
        }
        // All five manager broadcasts are registered here, so the answers to onCreate's load or
        // expansion arrive only once this has run.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_LOADED");			// 播放列表已加载
            filter.addAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");		// 播放列表尚未加载
            filter.addAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_SAVED");				// 播放列表已保存
            filter.addAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");			// 播放列表展开
            filter.addAction("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.ERROR");						// 错误
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
            }
        }
		// The service may not be connected yet; the seek bar is then disabled until
		// onServiceConnected refreshes again.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        // 保存播放列表
        if (playlistExpandable) {
        	// 保存或扩展进行中时不保存
	        boolean expandingPlaylist = Audio197240_PlaylistManager.isSavingOrExpanding(this);
	        if (!expandingPlaylist) {
	        	savePlaylist();
	        }
        }
        if (cacheTask != null) { 	
	        cacheTask.cancel(true);
	        cacheTask = null;
		}
        // A bind still waiting for its connection, or one whose service disconnected, is released
        // too; onStart bound the cache with the service.
        if (cacheBound || bindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
        }
        // Unbinding resets both flags, so the next onStart binds afresh.
        if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
        }
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Views are dropped so the next start looks them up again; the spinner is hidden and its
        // pending request cleared.
        trackTitleView = null;
        seekBar = null;
		hideProgressIndicator();
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {					// 工具条色板就绪
	    // -1 means no toolbar color; the controls keep their background but still take the new
	    // text color.
	    if (toolbarColor != -1) {																// 工具条颜色已指定
	    	this.toolbarColor = toolbarColor;
	    	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);			// 线性布局
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
	    }
		applyThemeColors(bodyTextColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	// ***********************************************************************************************************************************
	public class AudioServiceReceiver extends BroadcastReceiver {						// 音频服务接收
	    @Override
	    public void onReceive(Context context, Intent intent) { 			
		    if (isPlayingThisPlaylist()) {
		    	
		        String action = intent.getAction();
		        if ("com.jallalio.musicsongplayer.broadcast.STATE_CHANGED".equals(action)) {
			        String sPlaybackState = intent.getStringExtra("com.jallalio.musicsongplayer.extra.STATE");		// 播放状态
			        intent.getIntExtra("com.jallalio.musicsongplayer.extra.PLAYER_TYPE", 0);
			        // valueOf throws if the state extra is missing or not a PlaybackState name.
			        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sPlaybackState);	// 播放状态
			        switch (state) {
			            // Paused shows Play and starts the blinking time; Preparing shows the new
			            // title and resets the time; Playing does a full refresh, which restarts
			            // the update loop; Stopped resets position and title. Every state then
			            // redraws the list.
			            case Paused:
			            	updatePlayPauseButtons(false);
			            	if (blinker != null) {
			            		blinker.start();
			            	}
			                break;
			            case Preparing:
			            	if (audioService != null) {
			            		setTrackTitle(audioService.getNowPlayingText());
			            	}
				            updatePlayPauseButtons(true);
			            	if ((blinker != null) && (currentTimeView != null)) {
			            		blinker.stop();
			            		currentTimeView.setVisibility(View.VISIBLE);
			            	}
			                if (seekBar != null) {
			        			seekBar.setProgress(0);
			                }
			        		setCurrentTimeText("0:00");
			        		break;
			            case Playing:
			    			refreshPlaybackUi();
				            updatePlayPauseButtons(true);
			            	if ((blinker != null) && (currentTimeView != null)) {
			            		blinker.stop();
			            		currentTimeView.setVisibility(View.VISIBLE);
			            	}
			                break;
			            case Stopped:
			                if (seekBar == null) {
			                	seekBar = (SeekBar)findViewById(R.id.seekbar);
			                }
			                if (seekBar != null) {
			        			seekBar.setProgress(0);
			                }
			        		setCurrentTimeText("0:00");
			        		updatePlayPauseButtons(false);
			            	if ((blinker != null) && (currentTimeView != null)) {
			            		blinker.stop();
			            		currentTimeView.setVisibility(View.VISIBLE);
			            	}
			        		// The title is blanked on stop unless it already reads no_track.
			        		if ((statusText != null) && 
			        				!statusText.equals(getString(R.string.no_track))) {
				        		setTrackTitle("");
			        		}
			                break;
			            default:
			                break;
			        }
					// 刷新列表
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();		// 适配器
			  		if (adapter != null) {
			   			adapter.notifyDataSetChanged();
			        }
		        }
		        else if ("com.jallalio.musicsongplayer.broadcast.POSITION_CHANGED".equals(action)) {
		        	if (seekBar != null) {	
			        	// The new position comes from the broadcast and is shown on the seek bar
			        	// and the time label.
			        	int position = intent.getIntExtra("com.jallalio.musicsongplayer.extra.SEEK_POSITION", 0);
				        seekBar.setProgress(position);
		        		setCurrentTimeText(TimeFormatter.format(position));
		        	}
		        }
		        else if ("com.jallalio.musicsongplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			        String nowPlayingText = intent.getStringExtra("com.jallalio.musicsongplayer.extra.NOW_PLAYING_TEXT");	// 现在播放文本
			        // Empty text shows no_track; non-empty text arriving while the service is
			        // stopped is blanked, unless the title already reads no_track.
			        if (nowPlayingText == null || nowPlayingText.length() == 0) {
			        	nowPlayingText = getString(R.string.no_track);
			        }
		        	else {
		        		// 服务已停止且状态文字不是"无音轨"时清空文字
		        		if (audioService != null) {
		        			if (audioService.getState() == AudioService.PlaybackState.Stopped) {
		        				if ((statusText != null) && 
		        						!statusText.equals(getString(R.string.no_track))) {
	                        		nowPlayingText = "";
		        				}
		        			}
		        		}
		        	}
		        	setTrackTitle(nowPlayingText);
		        }
				else if ("com.jallalio.musicsongplayer.broadcast.ERROR".equals(action)) {
		            String message = intent.getStringExtra("com.jallalio.musicsongplayer.extra.ERROR_MESSAGE");				// 消息
		        	// An error message replaces the title; a broadcast without a message leaves it
		        	// as it is.
		        	if (message != null) {
			            setTrackTitle(message);
		        	}
				}
		    }
		}
	}
	// ***********************************************************************************************************************************
	public class AudioCacheServiceReceiver extends BroadcastReceiver {								// 音频缓存服务接收器
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	// ***********************************************************************************************************************************
	public class SetRingtoneReceiver extends BroadcastReceiver {									// 设置铃声接收
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            // 无需处理
	        }
	        else if ("com.jallalio.musicsongplayer.SetRingtoneService.ERROR".equals(action)) {
	            // 无需处理
	        }
	    }
	}
	// ***********************************************************************************************************************************
	public class PlaylistManagerReceiver extends BroadcastReceiver {								// 播放列表管理器接收
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if ("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Worked out before the playlist is replaced, so it compares the service with the
		        // old local list; a service with no playlist also counts.
		        boolean usesSamePlaylist = (
    	    		audioService != null &&
    	    		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));		// 使用相同的播放列表
    	        Playlist.RepeatMode saveRepeat = getSavedRepeatMode();
    	        Playlist.PlaylistMode savedShuffle = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio197240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                	// 保存当前播放列表
                	playlist = loadedPlaylist;
                	// The saved modes win over whatever the loaded file holds, so the indicators
                	// and the playlist agree.
                	playlist.repeatMode = saveRepeat;
                	playlist.playlistMode = savedShuffle;
                	
                	// 应用加载的播放列表和刷新用户界面
                	applyLoadedPlaylist(playlist);
    				refreshList();
    		        updateShuffleIndicator(getSavedShuffleMode());
    				updateRepeatIndicator(getSavedRepeatMode());
    				
    		        // The loaded list is written back at once; the expanded branch below skips
    		        // this because its intent already asked the manager to save.
    		        savePlaylist();
    				// 服务使用同一播放列表时更新服务
    				if (usesSamePlaylist) {
    					audioService.setPlaylist(playlist);
    					audioService.startPosition = 0;
    				}
    				refreshPlaybackUi();
    	        	// A paused service restarts the blinking time label after the controls are
    	        	// refreshed.
    	        	if ((audioService != null) && isPlayingThisPlaylist()) {
    	        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
    	        			if (blinker != null) {
    	        				blinker.start();
    	        			}
    	        		}
    	        	}
                }
			}
			else if ("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// 展开播放列表
		    	expandPlaylist();
			}
			else if ("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        boolean usesSamePlaylist = (
    	    		audioService != null &&
    	    		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));		// 使用相同的播放列表
	        	Playlist.RepeatMode saveRepeat = getSavedRepeatMode();
	        	Playlist.PlaylistMode savedShuffle = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio197240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                	// 保存当前播放列表
                	playlist = loadedPlaylist;
                	playlist.repeatMode = saveRepeat;
                	playlist.playlistMode = savedShuffle;
                	
                	// 应用加载的播放列表和刷新用户界面
                	applyLoadedPlaylist(playlist);
    				refreshList();
    		        updateShuffleIndicator(getSavedShuffleMode());
    				updateRepeatIndicator(getSavedRepeatMode());
    				
    				// 服务使用同一播放列表时更新服务
    				if (usesSamePlaylist) {
    					audioService.setPlaylist(playlist);
    					audioService.startPosition = 0;
    				}
                }
		        // 隐藏进度指示器
				hideProgressIndicator();
			}
			else if ("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// 播放列表已保存
			}
			else if ("com.jallalio.musicsongplayer.Audio197240.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jallalio.musicsongplayer.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING needs handling here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// 隐藏进度指示器
							hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
	    }
	}
	// ***********************************************************************************************************************************
	final class CacheSyncTask extends AsyncTask {
		Audio197240 activity;
		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean changed = false;
		    // With no playlist or no cache service the pass changes nothing and returns false.
		    if (activity.playlist != null && activity.cacheService != null) {
		        final boolean isConnectedToWiFi = NetworkUtils.isWifiConnected();
		        final boolean isConnectedOnline = NetworkUtils.isNetworkAvailable();
		        String uri;
		        if (activity.audioService != null) {
		            // When the service plays another playlist, the current item is
		            // AudioItem.empty(); isCurrentItem only counts together with
		            // usingServicePlaylist.
		            boolean usingServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
			        AudioItem currentItem = usingServicePlaylist ?
                                activity.audioService.getCurrentItem() : AudioItem.empty();
		        	int count = activity.playlist.size();
			        // The loop checks isCancelled on each item so onStop's cancel ends the pass
			        // early.
			        for (int i = 0; i < count && !isCancelled(); i ++) {
			        	AudioItem audioItem = activity.playlist.getItem(i);
				        if (audioItem != null) {
				        	uri = audioItem.uri;
					        boolean isCurrentItem = audioItem.isSameAs(currentItem);
					        if (activity.cacheService.contains(uri)) {
						        CacheItem cacheItem = activity.cacheService.getItem(uri);
						        if (cacheItem.downloaded) {
						        	// A file counts as present only with Wi-Fi, a non-empty uri
						        	// and an existing file at the cached path; if any fails, the
						        	// item is marked not downloaded.
						        	boolean isFilePresent = (isConnectedToWiFi &&
									        (activity.cacheService != null && uri != null && uri.length() > 0) &&
									        (new File(activity.cacheService.getPath(uri))).exists());
									if (!isFilePresent) {
							        	// 该文件无法使用，虽然该项目标记为已下载
						                activity.cacheService.setDownloaded(uri, false);
						        		changed = true;
									}
						        }
						        CacheItem.ItemStatus status = cacheItem.status;
						        // Queued items start downloading once a network is available, if
						        // they are cacheable and not live.
						        if (isConnectedOnline && status == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // 项目可缓存并可下载
							            activity.cacheService.download(audioItem.uri, false, false);
                                    }
						        }
						        else if ((status == CacheItem.ItemStatus.PLAYING ||
								        status == CacheItem.ItemStatus.STREAMING) &&
                                        !(usingServicePlaylist && isCurrentItem)) {
                                    // 更新此项目以显示停止状态
						        	activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
						        	changed = true;
						        }
					        }
				        	// The track the service is playing is marked streaming or playing by
				        	// how it is being played, or paused.
				        	if (usingServicePlaylist && isCurrentItem) {
					            // 这个项目是音频服务目前正在播放的
						        if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
							        	activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
							        	changed = true;
									}
									else {
							        	activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
							        	changed = true;
									}
						        }
						        else if (activity.audioService.isPaused()) {
						        	activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
						        	changed = true;
						        }
				        	}
				        }
			        }
		        }
		        else {
	                // Without a bound audio service only the downloaded flags are checked, by the
	                // same rule as above.
	                int count = activity.playlist.size();
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                    AudioItem audioItem = activity.playlist.getItem(i);
	                    if (audioItem != null) {
	                        uri = audioItem.uri;
	                        if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded) {
                                boolean isFilePresent = (isConnectedToWiFi &&
                                        (activity.cacheService != null && uri != null && uri.length() > 0) &&
                                        (new File(activity.cacheService.getPath(uri))).exists());
                                if (!isFilePresent) {
                                    // 该文件无法使用，虽然该项目标记为已下载
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
	                        }
	                    }
	                }
		        }
		    }
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean)result;
			if (!isCancelled()) {		// 不是已取消
		        // The Boolean result is unboxed here; the list is redrawn only when something
		        // changed and the task was not cancelled.
		        if (isChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();		// 适配器
                    if (adapter != null) {
	                    adapter.notifyDataSetChanged();
                    }
		        }
			}
		}
	}
}
