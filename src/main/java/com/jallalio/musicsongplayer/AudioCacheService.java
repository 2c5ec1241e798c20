/*
 * Runs an Android service that keeps an audio download cache, a map from source URI to local file
 * and status, and answers the CacheStore methods by delegating to the current map. Downloads,
 * deletions and cache-file saves and loads are handed to FileDownloader, DeleteFileTask,
 * AudioCacheSaver and AudioCacheLoader. Three receivers take their result broadcasts, update the
 * map and re-send them under AudioCache.broadcast actions. Status changes reported by the map are
 * broadcast and also passed to one optional outside listener. Switching cache files saves the
 * loaded file first, so the next name waits in pendingFileName until the saver reports back.
 */
package com.jallalio.musicsongplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.jallalio.musicsongplayer.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself so clients holding the service can query and update the map through
 * it; each delegating method falls back to an empty value or does nothing once cache is null.
 */
public class AudioCacheService extends Service
    implements CacheStore {

  private final Handler handler = new Handler();

  /**
   * The map every CacheStore call goes to; it is replaced by the map carried in a LOADED broadcast
   * and set to null in onDestroy, which is why each delegating method checks for null.
   */
  private CacheStore cache;

  private boolean saving;
  /**
   * Name of the file being saved, or empty; saveCache skips a request for this same name, and
   * AudioCacheSaverReceiver ignores any result whose name differs.
   */
  private String savingFileName;
  private boolean loading;
  /**
   * Name of the file being loaded, or empty; loadCache skips a repeat request for it, and
   * AudioCacheLoaderReceiver acts only on results carrying this name.
   */
  private String loadingFileName;
  /**
   * Name of the cache file whose map is current, set only on LOADED; while it is empty,
   * switchCache loads directly instead of saving first, and onDestroy saves nothing.
   */
  private String loadedFileName = "";

  // cache file to load once the current one has been saved
  private String pendingFileName = "";

  /**
   * Each receiver field is null while unregistered: onCreate registers only when null, and
   * onDestroy unregisters and nulls it, so it is not unregistered twice.
   */
  private FileDownloaderReceiver downloaderReceiver;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Optional outside listener, called after each status broadcast; it is read at call time, so
   * setListener may change it while maps are live.
   */
  private StatusListener listener;

  public AudioCacheService() {
    // A map exists from construction, so queries work before onCreate; onCreate replaces it only
    // when it is null or the shared EMPTY map.
    cache = new AudioCacheMap();
  } // AudioCacheService()


	@Override
  public IBinder onBind(Intent intent) {
    // Each bind hands the client a new LocalBinder wrapping this service.
    return new LocalBinder<>(this);
  }

	@Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind rather than onBind when clients bind again
    // after all have unbound.
    return true;
  }

	@Override
  public void onCreate() {
    // NetworkUtils needs the application context, and the maps' files go under the cache directory.
    NetworkUtils.setContext(this);
    // The directory is a static field, so every AudioCacheMap in the process shares this path: the
    // app's cache directory plus "audio".
    AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
    if(cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    // The map's listener broadcasts each status change as STATUS_CHANGE and then forwards it to
    // the outside listener; AudioCacheLoaderReceiver installs the same pair on each newly loaded
    // map.
    cache.setListener(new StatusListener() {
			@Override
      public final void onStatusChanged(String file, ItemStatus status) {
        broadcastStatus(file, status);
        if(listener != null) {
          listener.onStatusChanged(file, status);
        }
      } // onStatusChanged(String, ItemStatus)
    });
    if(downloaderReceiver == null) {
      final IntentFilter filter =
        new IntentFilter("com.jallalio.musicsongplayer.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.jallalio.musicsongplayer.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.jallalio.musicsongplayer.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.jallalio.musicsongplayer.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    } // if
    if(saverReceiver == null) {
      final IntentFilter filter =
        new IntentFilter(
          "com.jallalio.musicsongplayer.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.jallalio.musicsongplayer.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.jallalio.musicsongplayer.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        // Registering the saver receiver starts with no save in progress, so the first saveCache
        // call is never skipped by the name guard.
        saving = false;
        savingFileName = "";
      }
    }
    if(loaderReceiver == null) {
      final IntentFilter filter =
        new IntentFilter(
          "com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        loading = false;
        loadingFileName = "";
      }
    }
  } // onCreate()

  private void registerAppReceiver(final BroadcastReceiver receiver,
                                   final IntentFilter filter) {
    // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and keeps other apps' broadcasts from
    // reaching these receivers; older releases use the two-argument form.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  } // registerAppReceiver(BroadcastReceiver, IntentFilter)


	@Override
  public void onDestroy() {
    // Receivers go first, so results arriving later, including the one for the save started below,
    // are not handled by this instance.
    if(downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }
    if(loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }
    // Starts a final save of the loaded map under its own name; savingFileName was just reset, so
    // the guard in saveCache cannot skip it, while an empty loadedFileName makes it a no-op.
    saveCache(loadedFileName);
    if(cache != null) {
      // The listener is detached before the map is dropped so the old map's status changes no
      // longer reach this service.
      cache.setListener(null);
    }
    // From here on each CacheStore query returns its empty default and each setter does nothing.
    cache = null;
  } // onDestroy()

	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action; START, SET_ITEM and unknown actions only create the service if it
    // was not already running.
    final String action = intent.getAction();
    String filename;
    if(action.equals(
        "com.jallalio.musicsongplayer.AudioCache.action.START")) {
      // nothing to do
    } else if(action.equals( 
          "com.jallalio.musicsongplayer.AudioCache.action.SAVE_CACHE")) {
      filename = intent.getStringExtra(
          "com.jallalio.musicsongplayer.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to the default cache file name, for both save
      // and load.
      if(filename == null || filename.length() == 0) {
        filename = "com.jallalio.musicsongplayer_cache.dat";
      }
      saveCache(filename);
    } else if(action.equals(
          "com.jallalio.musicsongplayer.AudioCache.action.LOAD_CACHE")) {
      filename = intent.getStringExtra(
          "com.jallalio.musicsongplayer.extra.FILENAME");
      if(filename == null || filename.length() == 0) {
        filename = "com.jallalio.musicsongplayer_cache.dat";
      }
      loadCache(filename);
    } else if(action.equals(
          "com.jallalio.musicsongplayer.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if(action.equals(
          "com.jallalio.musicsongplayer.AudioCache.action.DOWNLOAD")) {
      final String fromUri =
        intent.getStringExtra(
          "com.jallalio.musicsongplayer.extra.FROM_URI");
      final boolean overwrite =
        intent.getBooleanExtra(
          "com.jallalio.musicsongplayer.extra.OVERWRITE", false);
      final boolean autoplay =
        intent.getBooleanExtra(
          "com.jallalio.musicsongplayer.extra.AUTOPLAY", false);
      // The boolean result of download is not passed back; callers learn the outcome only through
      // the broadcasts.
      download(fromUri, overwrite, autoplay);
    } else if(action.equals(
          "com.jallalio.musicsongplayer.AudioCache.action.DELETE")) {
      final String fromUri =
        intent.getStringExtra(
          "com.jallalio.musicsongplayer.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }

    // START_NOT_STICKY: after the process is killed the system recreates the service only if start
    // requests are still pending.
    return START_NOT_STICKY;
  } // onStartCommand(Intent, int, int)

  /**
   * Starts an asynchronous save unless the name is empty, the map is gone, or that same name is
   * already being saved.
   */
  private void saveCache(final String filename) {
    if(filename != null && filename.length() > 0 && 
        cache != null &&
        !filename.equals(savingFileName)) {
      final Intent intent =
        new Intent(this, AudioCacheSaver.class);
      // The cast needs the current store to be an AudioCacheMap; the whole map travels in the
      // intent to AudioCacheSaver, whose SAVED, CANCELLED or ERROR broadcasts are matched by this
      // name.
      intent.putExtra(
        "com.jallalio.musicsongplayer.extra.AUDIO_CACHE",
        (AudioCacheMap) cache);
      intent.putExtra(
        "com.jallalio.musicsongplayer.extra.FILENAME", filename);
      // The saving state is set before startService so the receiver can match the result by name.
      saving = true;
      savingFileName = filename;
      startService(intent);
    } // if
  } // saveCache(String)

  final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(
      "com.jallalio.musicsongplayer.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.jallalio.musicsongplayer.extra.FILENAME", filename);
    sendBroadcast(intent);
  } // broadcastCancelled(String)

  /**
   * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE, for results that carry no
   * detail.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction(
      "com.jallalio.musicsongplayer.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.jallalio.musicsongplayer.extra.FILE", "");
    sendBroadcast(intent);
  } // broadcastError()

  /**
   * The status is sent as the enum constant's name, which receivers can turn back with
   * ItemStatus.valueOf.
   */
  final void broadcastStatus(
      final String file, final ItemStatus status) {
    final Intent intent = new Intent();
    intent.setAction(
      "com.jallalio.musicsongplayer.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.jallalio.musicsongplayer.extra.STATUS", status.name());
    intent.putExtra(
      "com.jallalio.musicsongplayer.extra.FILE", file);
    sendBroadcast(intent);
  } // broadcastStatus(String, ItemStatus)

	/**
	 * Each query below delegates to the map and, once cache is null, returns an empty item, empty
	 * string, false or NONE.
	 */
	@Override
  public final CacheItem getItem(final String fromUri) {
    return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
  } // getItem(String)

	@Override
  public final String getDirectory() {
    return cache != null ? cache.getDirectory() : "";
  } // getDirectory()

	@Override
  public final boolean contains(final String fromUri) {
    return cache != null ? cache.contains(fromUri) : false;
  } // contains(String)

	@Override
  public final boolean hasFile(final String fromUri) {
    return cache != null ? cache.hasFile(fromUri) : false;
  } // hasFile(String)

	@Override
  public final ItemStatus getStatus(final String fromUri) {
    return cache != null ? cache.getStatus(fromUri) : ItemStatus.NONE;
  } // getStatus(String)

	@Override
  public final String getPath(final String fromUri) {
    return cache != null ? cache.getPath(fromUri) : "";
  } // getPath(String)

  @Override
  public final String getFileName(final String fromUri) {
    return cache != null ? cache.getFileName(fromUri) : "";
  } // getFileName(String)

	@Override
  public final String generateFileName(final String fromUri) {
    return cache != null ? cache.generateFileName(fromUri) : "";
  } // generateFileName(String)

  /**
   * Returns true when a download was started or the file is already cached; returns false for an
   * empty URI, no map, or no network, leaving the status unchanged in those cases.
   */
  public final boolean download(
                         final String fromUri,
                         final boolean overwrite,
                         final boolean autoplay) {
    if(cache != null && 
        fromUri != null && fromUri.length() > 0) {
      // A download is needed if overwrite is set, no file is recorded, or the recorded path is
      // gone from disk; the exists check runs only when overwrite is false and hasFile is true.
      // Example: overwrite false, hasFile true, file present leads to the READY branch.
      if(overwrite || !cache.hasFile(fromUri) ||
          !(new File(cache.getPath(fromUri))).exists()) {
        if(NetworkUtils.isNetworkAvailable()) {
          // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves it to
          // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
          cache.setStatus(fromUri, ItemStatus.QUEUED);
          (new File(cache.getDirectory())).mkdirs();
          // A fresh name is generated and stored on every download, overwrite included, and
          // TO_PATH below is read back from the map after setFilePath.
          final String filename = cache.generateFileName(fromUri);
          cache.setFilePath(fromUri, filename);
          final Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", fromUri);
          intent.putExtra(
            "com.jallalio.musicsongplayer.extra.TO_PATH", cache.getPath(fromUri));
          intent.putExtra("com.jallalio.musicsongplayer.extra.ACCEPT_HEADER",
            "audio/*");
          intent.putExtra(
            "com.jallalio.musicsongplayer.extra.AUTOPLAY", autoplay);
          intent.putExtra("com.jallalio.musicsongplayer.extra.OVERWRITE", overwrite);
          final ArrayList<String> unacceptable = new ArrayList<>();
          unacceptable.add("text/html");
          intent.putStringArrayListExtra(
            "com.jallalio.musicsongplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
          startService(intent);
          return true;
        } // if
      } else {
        // A file already present is marked READY and announced with ALREADY_IN_CACHE, carrying its
        // path and the request's autoplay flag.
        cache.setStatus(fromUri, ItemStatus.READY);
        final Intent intent = new Intent();
        intent.setAction(
          "com.jallalio.musicsongplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
          "com.jallalio.musicsongplayer.extra.FROM_URI", fromUri);
        intent.putExtra(
          "com.jallalio.musicsongplayer.extra.TO_PATH",
          cache.getPath(fromUri));
        intent.putExtra(
          "com.jallalio.musicsongplayer.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);

        return true;
      } // if
    }
    return false;
  } // download(String, boolean, boolean)

  /**
   * Starts AudioCacheLoader for a cache file unless the name is empty, the map is gone, or that
   * name is already loading; the map itself changes only when the matching LOADED arrives.
   */
  final void loadCache(final String filename) {
    if(filename != null && filename.length() > 0 &&
        cache != null &&
        !filename.equals(loadingFileName)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.jallalio.musicsongplayer.extra.FILENAME", filename);
      loading = true;
      loadingFileName = filename;
      startService(intent);
      // A load of the pending name clears it, so a save finishing later does not start a second
      // load of the same file.
      if(filename.equals(pendingFileName)) {
        pendingFileName = "";
      }
    } // if
  } // loadCache(String)

  /**
   * filename must not be null. Example: with "a.dat" loaded, switching to "b.dat" sets pending to
   * "b.dat" and saves "a.dat"; when the saver reports on "a.dat", loadCache("b.dat") runs.
   * Switching to the loaded name only drops any pending switch.
   */
  public final void switchCache(final String filename) {
    if(filename.length() > 0) {
      if(loadedFileName == null || loadedFileName.length() == 0) {
        loadCache(filename);
      } else  if(!filename.equals(loadedFileName)) {
        pendingFileName = filename;
        // If a save of the loaded file is already running, saveCache skips this call, and the
        // pending name is loaded when that save reports back.
        saveCache(loadedFileName);
      } else {
        pendingFileName = "";
      }
    }
  } // switchCache(String)

  /**
   * Acts only when the status is DOWNLOADING, so an item still QUEUED or in any other state is
   * left as it is.
   */
  public final void cancelDownload(final String fromUri) {
    if(cache != null && fromUri != null && fromUri.length() > 0) {
      final ItemStatus status = cache.getStatus(fromUri);
      if(status != ItemStatus.QUEUED &&
          status == ItemStatus.DOWNLOADING) {
        // The CANCEL action goes to FileDownloader with the URI naming which download to stop.
        final Intent intent =
          new Intent(
            "com.jallalio.musicsongplayer.FileDownloader.action.CANCEL",
            null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.jallalio.musicsongplayer.extra.FROM_URI", fromUri);
        startService(intent);
        // NOTE: receipt of the FileDownloader's CANCELLED broadcast by
        // FileDownloaderReceiver will set status to CANCELLED
      }
    }
  } // cancelDownload(String)

  /**
   * Removes the local copy of an item while keeping its map entry, which ends up not downloaded
   * and READY.
   */
  public final boolean deleteCachedFile(final String fromUri) {
    // Returns false when the item has no file; a local delete needs no network. Otherwise returns
    // true as soon as deletion is started or the entry is cleared, not when the delete succeeds.
    if(cache != null && fromUri != null && fromUri.length() > 0 &&
        cache.hasFile(fromUri)) {
      final String path = cache.getPath(fromUri);
      // An empty path skips all work yet still returns true.
      if(path != null && path.length() > 0) {
        // A file on disk is removed through DeleteFileTask, whose callback updates the entry and
        // sends DELETED or ERROR.
        if((new File(path)).exists()) {
          (new DeleteFileTask(
                new DeleteFileTask.DeleteCallback() {
                  @Override
                  public void onResult(final boolean result) {
                    if(result) {
                      // The service's own setters, as onDestroy may have cleared the cache since.
                      setDownloaded(fromUri, false);
                      // The entry stays in the map as READY, and the DELETED broadcast carries the
                      // path that was removed.
                      setStatus(fromUri, ItemStatus.READY);
                      final Intent intent = new Intent();
                      intent.setAction(
                        "com.jallalio.musicsongplayer.AudioCache.broadcast.DELETED");
                      intent.addCategory(Intent.CATEGORY_DEFAULT);
                      intent.putExtra(
                        "com.jallalio.musicsongplayer.extra.FROM_URI", fromUri);
                      intent.putExtra(
                        "com.jallalio.musicsongplayer.extra.TO_PATH", path);
                      sendBroadcast(intent);
                    } else {
                      // On failure the ERROR broadcast carries a localized message naming the
                      // path, with the URI as FILE; the entry keeps its downloaded state.
                      final String error =
                        getString(R.string.unable_to_delete_file, path);
                      final Intent intent = new Intent();
                      intent.setAction(
                        "com.jallalio.musicsongplayer.AudioCache.broadcast.ERROR");
                      intent.addCategory(Intent.CATEGORY_DEFAULT);
                      intent.putExtra(
                        "com.jallalio.musicsongplayer.extra.ERROR_MESSAGE", error);
                      intent.putExtra(
                        "com.jallalio.musicsongplayer.extra.FILE", fromUri);
                      sendBroadcast(intent);
                    }
                  }
                }
              )).execute(path);
        } else {
          // A recorded file already missing from disk needs no task: the entry is reset at once
          // and no DELETED broadcast is sent.
          cache.setDownloaded(fromUri, false);
          cache.setStatus(fromUri, ItemStatus.READY);
        }
      }
      return true;
    }
    return false;
  } // deleteCachedFile(String)


  /**
   * The setters below forward to the map and do nothing once cache is null, so callbacks arriving
   * after onDestroy are dropped.
   */
  @Override
  public final void setProgress(
                      final String fromUri, final int progress) {
    if(cache != null) {
      cache.setProgress(fromUri, progress);
    }
  } // setProgress(String, int)

  @Override
  public final void setStatusAndProgress(
                      final String fromUri,
                      final int progress, final ItemStatus status) {
    if(cache != null) {
      cache.setStatusAndProgress(fromUri, progress, status);
    }
  } // setStatusAndProgress(String, int, ItemStatus)

  @Override
  public final void setStatus(
                      final String fromUri, final ItemStatus status) {
    if(cache != null) {
      cache.setStatus(fromUri, status);
    }
  } // setStatus(String, ItemStatus)

  @Override
  public final void setFilePath(
                      final String fromUri, final String filePath) {
    if(cache != null) {
      cache.setFilePath(fromUri, filePath);
    }
  } // setFilePath(String, String)

  @Override
  public final void setDownloaded(
                      final String fromUri, final boolean downloaded) {
    if(cache != null) {
      cache.setDownloaded(fromUri, downloaded);
    }
  } // setDownloaded(String, boolean)

  @Override
  public final void setListener(StatusListener listener) {
    this.listener = listener;
  }

  /**
   * Turns FileDownloader results into map updates and AudioCache broadcasts, ignoring URIs the map
   * does not contain. It uses cache without a null check, relying on onDestroy unregistering it
   * before cache is cleared.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

      final String action = intent.getAction();
      // DOWNLOADING is tested in its own if, apart from the else-if chain below; an action equals
      // at most one of these strings, so at most one branch runs.
      if("com.jallalio.musicsongplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri =
          intent.getStringExtra(
            "com.jallalio.musicsongplayer.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 &&
            cache.contains(fromUri)) {
          final String toPath =
            intent.getStringExtra(
              "com.jallalio.musicsongplayer.extra.TO_PATH");
          cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
          final Intent newIntent = new Intent();
          newIntent.setAction(
            "com.jallalio.musicsongplayer.AudioCache.broadcast.DOWNLOADING");
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra(
            "com.jallalio.musicsongplayer.extra.FROM_URI", fromUri);
          newIntent.putExtra(
            "com.jallalio.musicsongplayer.extra.TO_PATH", toPath);
          sendBroadcast(newIntent);
        }
      }

      if("com.jallalio.musicsongplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra(
                                 "com.jallalio.musicsongplayer.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 &&
            cache.contains(fromUri)) {
          final String toPath = intent.getStringExtra(
                                  "com.jallalio.musicsongplayer.extra.TO_PATH");
          // The downloaded flag is set before the status, so the status listener fires with the
          // flag already set; AUTOPLAY from the original request is relayed.
          cache.setDownloaded(fromUri, true);
          cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
          final boolean autoplay = 
            intent.getBooleanExtra(
              "com.jallalio.musicsongplayer.extra.AUTOPLAY", false);
          final Intent newIntent = new Intent();
          newIntent.setAction(
            "com.jallalio.musicsongplayer.AudioCache.broadcast.DOWNLOADED");
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra(
            "com.jallalio.musicsongplayer.extra.FROM_URI", fromUri);
          newIntent.putExtra(
            "com.jallalio.musicsongplayer.extra.TO_PATH", toPath);
          newIntent.putExtra(
            "com.jallalio.musicsongplayer.extra.AUTOPLAY", autoplay);
          sendBroadcast(newIntent);
        }
      } else if("com.jallalio.musicsongplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra(
                                 "com.jallalio.musicsongplayer.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 &&
            cache.contains(fromUri)) {
          // Only the status changes here; unlike the other outcomes, no AudioCache action of its
          // own is sent.
          cache.setStatus(fromUri, ItemStatus.CANCELLED);
        }
      } else if("com.jallalio.musicsongplayer.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra(
                                 "com.jallalio.musicsongplayer.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 &&
            cache.contains(fromUri)) {
          cache.setStatus(fromUri, ItemStatus.ERROR);
          final String error =
            intent.getStringExtra(
              "com.jallalio.musicsongplayer.extra.ERROR_MESSAGE");
          // With no message the generic broadcastError is used, so that ERROR carries an empty
          // FILE instead of this URI.
          if(error == null || error.length() == 0) {
            broadcastError();
          } else {
            final Intent newIntent = new Intent();
            newIntent.setAction(
              "com.jallalio.musicsongplayer.AudioCache.broadcast.ERROR");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(
              "com.jallalio.musicsongplayer.extra.ERROR_MESSAGE", error);
            newIntent.putExtra(
              "com.jallalio.musicsongplayer.extra.FILE", fromUri);
            sendBroadcast(newIntent);
          }
        }
      }

    } // onReceive(Context, Intent)
  }

  /**
   * Handles only results naming the save in progress; SAVED, CANCELLED and ERROR alike clear the
   * saving state and then start any pending load, so a switch goes ahead even when the save
   * failed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if("com.jallalio.musicsongplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename =
          intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName)) {
          final Intent newIntent = new Intent();
          newIntent.setAction(
            "com.jallalio.musicsongplayer.AudioCache.broadcast.SAVED");
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra("com.jallalio.musicsongplayer.extra.FILENAME", filename);
          sendBroadcast(newIntent);
          saving = false;
          savingFileName = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if("com.jallalio.musicsongplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename =
          intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          saving = false;
          savingFileName = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if("com.jallalio.musicsongplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename =
          intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName)) {
          broadcastError();
          saving = false;
          savingFileName = "";
          if(pendingFileName != null && pendingFileName.length() > 0) {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }

    } // onReceive(Context, Intent)
  }

  /**
   * Only LOADED changes the map: it swaps in the map carried in the intent and records its name,
   * while CANCELLED and ERROR leave the current map and loadedFileName as they were.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename =
          intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        if(filename != null && filename.equals(loadingFileName)) {
          loadedFileName = filename;
          // The map arrives as a Parcelable extra cast to AudioCacheMap and replaces the previous
          // map outright, so its entries are what the loader read from the file.
          cache = 
            (AudioCacheMap) intent.getParcelableExtra(
                              "com.jallalio.musicsongplayer.extra.AUDIO_CACHE");
          if(filename.equals(pendingFileName)) {
            pendingFileName = "";
          }
          // The new map needs the same forwarding listener as in onCreate, or its status changes
          // would not be broadcast or reach the outside listener.
          cache.setListener(
            new StatusListener() {
							@Override
              public final void onStatusChanged(String file,
                                                ItemStatus status) {
                broadcastStatus(file, status);
                if(listener != null) {
                  listener.onStatusChanged(file, status);
                }
              } // onStatusChanged(String, ItemStatus)
            } // StatusListener
          );

          final Intent newIntent = new Intent();
          newIntent.setAction(
            "com.jallalio.musicsongplayer.AudioCache.broadcast.LOADED");
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra(
            "com.jallalio.musicsongplayer.extra.FILENAME", filename);
          sendBroadcast(newIntent);
          // The loading state is cleared only after LOADED has been broadcast.
          loading = false;
          loadingFileName = "";
        }
      } else if("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename =
          intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        if(filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loading = false;
          loadingFileName = "";
        }
      } else if("com.jallalio.musicsongplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename =
          intent.getStringExtra("com.jallalio.musicsongplayer.extra.FILENAME");
        if(filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loading = false;
          loadingFileName = "";
        }
      }

    } // onReceive(Context, Intent)
  }

}
