/*
 * Keeps an audio download cache as one in-memory map per cache file and runs the downloads, saves
 * and loads for it in other services, whose replies it turns into local broadcasts. downloadFile
 * marks an item QUEUED, raises a foreground notification and starts FileDownloader.
 * FileDownloaderReceiver then updates item status and notification progress, and counts finished
 * downloads off through endDownload, which saves the map once none remain. Maps live in a static
 * registry keyed by cache filename, so AudioCacheSaver is handed only a name.
 * AudioCacheLoaderReceiver adopts loaded or merged maps. Each status change stamps lastChangeTime,
 * and saves compare it with lastSaveTime to decide whether anything is unsaved.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Created lazily by registerCache. Being static, it holds maps across service instances, and
   * other classes read it through getCacheMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager localBroadcast;
  /**
   * Key of the map held in cache; set by selectCache. Replies tagged with another filename are
   * treated as foreign to the current map.
   */
  private String currentFile = "";
  private AudioCacheApi.StatusListener externalListener;
  /**
   * URIs with a download in flight, or null when there are none; endDownload drops the set again
   * once it empties.
   */
  private Set<String> downloadingFiles;
  /**
   * Raised once per download started in downloadFile and lowered in endDownload. At zero the
   * foreground notification is removed.
   */
  private int activeDownloads;
  /**
   * Stamped by the status listener and after loads or merges. Unsaved changes exist while it is
   * later than lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Start time of the save in savingFile; the SAVED reply copies it into lastSaveTime.
   */
  private long saveStartTime;
  /**
   * Filename of the save in flight, so the same file is not saved twice at once. Cleared by any
   * saver reply for it and on create or destroy.
   */
  private String savingFile;
  /**
   * Filename of the load in flight, guarding loadCache against repeats the same way savingFile
   * guards saves.
   */
  private String loadingFile;
  /**
   * When non-empty, this file is loaded as soon as the pending save replies, and then it is
   * cleared.
   */
  private String pendingFile = "";
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Success relays a DELETED broadcast. Failure relays an ERROR carrying the formatted "unable to
   * delete" message for the path.
   */
  private AudioCacheMap.DeleteCallback cacheDeleteListener = (key, path, success) -> {
    if (success) broadcastDeleted(key, path);
    else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
  };
  /**
   * Built before onCreate, while cacheStatusListener, declared below, is still null; onCreate
   * attaches the listener afterwards.
   */
  AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);
  /**
   * Attached to whichever map is current. Every status change counts as an unsaved change, is
   * broadcast as STATUS_CHANGE with the status name and key, and is then passed on to the external
   * listener if one is set.
   */
  private StatusListener cacheStatusListener = (key, status) -> {
    lastChangeTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.STATUS", status.name());
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILE", key);
    localBroadcast.sendBroadcast(intent);
    if (externalListener != null) externalListener.onStatusChanged(key, status);
  };

  /**
   * With a live service this saves directly, and only if changes are unsaved. Otherwise it starts
   * the service with SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back
   * to currentFile. A null context does nothing.
   */
  static void requestSave(Context context, AudioCacheService service) {
    if (context != null)
      if (service != null) service.saveCache();
      else {
        Intent intent = new Intent("com.garlenix.abdurrahmanalussi.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
      }
  }

  /**
   * A null or empty key is ignored. A null map removes the entry for that key rather than storing
   * null.
   */
  public static void registerCache(String key, AudioCacheMap cacheMap) {
    if (key != null && key.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null)
        if (cacheMap != null) cacheMaps.put(key, cacheMap);
        else cacheMaps.remove(key);
    }
  }

  /**
   * Saves the current map under currentFile only when hasUnsavedChanges is true. startSaver skips
   * an empty currentFile.
   */
  private void saveCache() {
    if (hasUnsavedChanges()) {
      startSaver(currentFile, cache);
    }
  }

  /**
   * Writes a "notfound_" flag for the key into the private AudioCacheService preferences.
   * mergeCache reads this flag and skips any file it marks. apply writes asynchronously.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The saver intent carries only the filename, so the map is first registered under that name.
   * The call is skipped while a save of the same filename is in flight. ContextCompat picks
   * startForegroundService on Android O and later and startService before that.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cacheMap);
      intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
      savingFile = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Without a registered map, a fresh empty one becomes current, is registered and is queued for
   * loading; the loader's LOADED reply later calls here again with cancelCurrentOps true. A found
   * map gets this service's callbacks. With cancelCurrentOps, it first merges in the map in use,
   * so entries set while loading carry over, and then replaces it.
   */
  private void selectCache(String key, boolean cancelCurrentOps) {
    AudioCacheMap cacheMap = getCacheMap(key);
    if (cacheMap == null) {
      cache = new AudioCacheMap(cacheDeleteListener);
      cache.statusListener = cacheStatusListener;
      registerCache(key, cache);
      loadCache(key);
    } else {
      cacheMap.deleteCallback = cacheDeleteListener;
      cacheMap.statusListener = cacheStatusListener;
      if (cancelCurrentOps && cache != null && cacheMap != cache) {
        cacheMap.mergeFrom(cache);
      }
      cache = cacheMap;
    }
    currentFile = key;
  }

  /**
   * Example: a change at 1000, a save started at 1200 and its SAVED reply give lastSaveTime 1200,
   * so this is false. Another change at 1300 makes it true again.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so progress updates rework the same builder. It posts on the
   * "audio_cache" channel that onCreate creates on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Null for a null or empty key, or before anything has been registered.
   */
  public static AudioCacheMap getCacheMap(String key) {
    return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
  }

  /**
   * Saves whatever map is current in cache under the given name; switchTo calls this before
   * selecting the next map, so the outgoing map is the one saved.
   */
  private void queueSave(String filename) {
    startSaver(filename, cache);
  }

  private void markDownloading(String key) {
    // Lazily created; adding a URI that is already present has no effect.
    if (downloadingFiles == null) downloadingFiles = new ArraySet<>();
    downloadingFiles.add(key);
  }

  @Override
  public final int getProgress(String uri) {
    // -1 once onDestroy has cleared cache.
    return cache != null ? cache.getProgress(uri) : -1;
  }

  /**
   * ERROR with an empty FILE extra and no message, used when no specific text is available.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILE", "");
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * This and the next two setters do nothing once onDestroy has set cache to null.
   */
  public final void setProgress(String key, int progress) {
    if (cache != null) cache.setProgress(key, progress);
  }

  public final void setProgressAndStatus(String key, int progress, CacheStatus status) {
    if (cache != null) cache.setProgressAndStatus(key, progress, status);
  }

  public final void setStatus(String key, CacheStatus status) {
    if (cache != null) cache.setStatus(key, status);
  }

  final void broadcastDownloaded(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", filePath);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Never overwrites and passes no PendingIntent; readyToPlay becomes the AUTOPLAY flag.
   */
  public final boolean downloadAutoplay(String uri, boolean readyToPlay) {
    return downloadFile(uri, false, readyToPlay, null);
  }

  /**
   * Returns true when the URI is already downloading, which starts nothing new, or when a cached
   * file still exists, or when a download was started. Returns false without a cache, for an empty
   * URI, or with no network. A cache entry whose file is gone falls through to a fresh download.
   */
  public final boolean downloadFile(String uri, boolean overwrite, boolean playAfterDownload, PendingIntent autoplayIntent) {
    if (isDownloading(uri)) return true;
    if (cache != null && uri != null && uri.length() > 0) {
      if (!overwrite && cache.isInCache(uri)) {
        String destination = cache.getFilePath(uri);
        File dest = new File(destination);
        // Only an existing file counts; the item is reset to READY and ALREADY_IN_CACHE carries
        // its path.
        if (dest.exists()) {
          cache.setStatus(uri, CacheStatus.READY);
          Intent intent = new Intent();
          intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
          intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", destination);
          localBroadcast.sendBroadcast(intent);
          return true;
        }
      }
      if (NetworkChecker.isConnected()) {
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised before going foreground; each start is matched by one endDownload
        // from a terminal downloader or updater reply.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        cache.setStatus(uri, CacheStatus.QUEUED);
        File dir = new File(cache.getDirectory());
        // The result of mkdirs is ignored; an existing directory is fine.
        dir.mkdirs();
        String destination = cache.getDownloadPath(uri);
        // The path is recorded before the download starts, and TO_PATH below is read back through
        // getFilePath afterwards.
        cache.setPath(uri, destination);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", cache.getFilePath(uri));
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", playAfterDownload);
        // Tags the download with the current cache file, so its replies can be matched to the
        // right map even after a switch.
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.OVERWRITE", false);
        ArrayList<String> exclude_types = new ArrayList<>();
        exclude_types.add("text/html");
        intent.putStringArrayListExtra("com.garlenix.abdurrahmanalussi.extra.UNACCEPTABLE_MIME_TYPES", exclude_types);
        startService(intent);
        // Marked only after startService; the isDownloading check at the top then turns repeat
        // requests into no-ops.
        markDownloading(uri);
        return true;
      }
    }
    return false;
  }

  @Override
  public final CacheStatus getStatus(String uri) {
    // NONE once onDestroy has cleared cache.
    return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
  }

  final void broadcastDeleted(String uri, String filePath) {
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", filePath);
    localBroadcast.sendBroadcast(intent);
  }

  public final void setComplete(String key, boolean complete) {
    if (cache != null) cache.setComplete(key, complete);
  }

  /**
   * Skips an empty name and a repeat of the load in flight; the loader's reply clears loadingFile.
   * A pendingFile naming the same file is dropped, because it is being loaded now.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(pendingFile)) pendingFile = "";
    }
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILE", key);
    localBroadcast.sendBroadcast(intent);
  }

  /**
   * Asks the loader to load another cache file with MERGE_AND_DELETE, so that its entries end up
   * in the current map. Files flagged by markNotFound and the current file itself are skipped.
   */
  public final void mergeCache(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
      }
      if (!notFound && !filename.equals(currentFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Selecting the current file again is a no-op. With no current file yet, the unnamed startup map
   * is merged into any registered map for nextFile. Otherwise the outgoing map is registered and
   * saved under its own name before nextFile is selected without merging. With cache null, it goes
   * straight to selection.
   */
  public final void switchTo(String nextFile) {
    if (nextFile.length() > 0) {
      if (cache != null) {
        if (nextFile.equals(currentFile)) return;
        if (currentFile == null || currentFile.length() <= 0) {
          selectCache(nextFile, true);
          return;
        }
        registerCache(currentFile, cache);
        queueSave(currentFile);
      }
      selectCache(nextFile, false);
    }
  }

  /**
   * Counts a download off. The count is clamped at zero; once no downloads remain, the cache is
   * saved and the foreground notification is removed. A null set means "no downloads"; it is
   * dropped again once empty.
   */
  private void endDownload(String key) {
    if (downloadingFiles != null) {
      downloadingFiles.remove(key);
      if (downloadingFiles.isEmpty()) downloadingFiles = null;
    }
    // Decrements even when the key was not tracked; every caller guards with isDownloading or
    // isCurrentCache.
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCache();
      stopForeground(true);
    }
  }

  final boolean isDownloading(String uri) {
    return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
  }

  /**
   * Sends CANCEL only for items that are QUEUED or DOWNLOADING. The status change and count-off
   * are left to the CANCELLED branch of FileDownloaderReceiver.
   */
  public final void cancelDownload(String key) {
    if (cache != null && key != null && key.length() > 0) {
      CacheStatus status = cache.getStatus(key);
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
        Intent intent = new Intent("com.garlenix.abdurrahmanalussi.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", key);
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.garlenix.abdurrahmanalussi.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Returns false without a cache, for an empty key, offline, or for items not in the cache. An
   * existing file is deleted through FileDeleteTask, and the callback reports the result. A
   * missing file just resets the item to incomplete and READY, with no broadcast. An empty path
   * returns true with no change.
   */
  public final boolean deleteCachedFile(final String key) {
    if (cache != null && key != null && key.length() > 0) {
      if (NetworkChecker.isConnected() && cache.isInCache(key)) {
        final String path = cache.getFilePath(key);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
              @Override
              public void onResult(boolean deleted) {
                if (deleted) {
                  // These go through the service, so they act on whichever map is current when the
                  // callback runs.
                  setComplete(key, false);
                  setStatus(key, CacheStatus.READY);
                  broadcastDeleted(key, path);
                } else {
                  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            task.execute(path);
            return true;
          }
          // The file is already gone, so only the item state is reset.
          cache.setComplete(key, false);
          cache.setStatus(key, CacheStatus.READY);
        }
        return true;
      }
    }
    return false;
  }

  public final CacheItem getItem(String key) {
    // CacheItem.empty() rather than null when there is no cache.
    return cache != null ? cache.getItem(key) : CacheItem.empty();
  }

  public final boolean hasItem(String key) {
    return cache != null && cache.hasItem(key);
  }

  public final boolean isInCache(String key) {
    return cache != null && cache.isInCache(key);
  }

  public final String getFilePath(String key) {
    // Empty string rather than null when there is no cache.
    return cache != null ? cache.getFilePath(key) : "";
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
    localBroadcast.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
    localBroadcast.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(AudioCacheService.this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcast = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android O and later, notifications need a channel. This one is low importance, hidden on
    // the lock screen, and shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache"
              , getString(R.string.audio_manager_notification_channel)
              , NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // Keeps the map built by the field initializer unless it is missing or the shared EMPTY map,
    // then attaches the status listener it lacked.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(cacheDeleteListener);
    cache.statusListener = cacheStatusListener;
    // Each receiver is registered only if not already present; onDestroy unregisters and nulls
    // them.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.ERROR");
      // The relayed broadcasts carry CATEGORY_DEFAULT, and an intent only matches a filter that
      // lists all its categories.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcast.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcast.registerReceiver(saverReceiver, filter);
        // A new receiver starts with no save in flight, so savingFile is reset; loadingFile is
        // reset below the same way.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcast.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) localBroadcast.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no reply touches cache after it is cleared below.
    if (downloaderReceiver != null) {
      localBroadcast.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcast.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcast.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcast.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs before the listeners are detached and cache is nulled, because startSaver registers the
    // current map for the saver.
    saveCache();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteCallback = null;
    }
    // Afterwards the public getters return their defaults (-1, NONE, empty) and the setters do
    // nothing.
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {    // called when the system is running critically low on memory
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent action; START and SET_ITEM do nothing here. START_NOT_STICKY means a
   * killed service is not restarted with a null intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.garlenix.abdurrahmanalussi.AudioCache.action.START")) {
    } else if (action.equals("com.garlenix.abdurrahmanalussi.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
      // ignores the request.
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;
      boolean onlyIfChanged = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves; requestSave sets
      // it, so its request saves only when changes are unsaved.
      if (!onlyIfChanged || hasUnsavedChanges()) queueSave(filename);
    } else if (action.equals("com.garlenix.abdurrahmanalussi.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;
      loadCache(filename);
    } else if (action.equals("com.garlenix.abdurrahmanalussi.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.garlenix.abdurrahmanalussi.AudioCache.action.DOWNLOAD")) {
      downloadFile(intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI"),
              intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.garlenix.abdurrahmanalussi.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {    // called when the user closes the application
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind for later binds.
    return true;
  }

  /**
   * Handles replies from AudioCacheUpdater, which records downloads that finished for another
   * cache file. SAVED fires the autoplay intent if requested, relays DOWNLOADED and counts the
   * download off. CANCELLED and ERROR only count it off.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.PATH");
          boolean playAfterDownload = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", false);
          if (playAfterDownload) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // A cancelled PendingIntent is skipped silently.
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException exception) {
              }
            }
          }
          broadcastDownloaded(key, path);
          // The isDownloading guard stops a download from being counted off twice, since the
          // downloader's DOWNLOADED branch may already have ended it.
          if (isDownloading(key)) endDownload(key);
        }
      } else if ("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
              || "com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.KEY");
        if (key != null && key.length() > 0 && isDownloading(key)) endDownload(key);
      }
    }
  }

  /**
   * Handles FileDownloader replies. A reply applies to the current map when its cache-file tag
   * matches currentFile, or when the current map holds the same URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentCache = filename != null && filename.equals(currentFile);
      // Confirms that the download is running: the item becomes DOWNLOADING, the URI is tracked
      // (again, if needed), and the event is relayed with its destination.
      if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isCurrentCache || cache.hasItem(uri))) {
          String destination = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH");
          cache.setStatus(uri, CacheStatus.DOWNLOADING);
          markDownloading(uri);
          Intent downloading = new Intent();
          downloading.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.DOWNLOADING");
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          downloading.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
          downloading.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", destination);
          localBroadcast.sendBroadcast(downloading);
        }
      }
      // This is a separate if, not an else-if; the actions are distinct, so at most one branch
      // runs.
      if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrentCache || cache.hasItem(uri)) {
            String destination = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH");
            // Completion is set before the status, so DOWNLOADED listeners already see a complete
            // item.
            cache.setComplete(uri, true);
            cache.setStatus(uri, CacheStatus.DOWNLOADED);
            boolean playAfterDownload = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY", false);
            // For another cache file, the updater's SAVED reply plays and broadcasts it once.
            if (playAfterDownload && isCurrentCache) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.garlenix.abdurrahmanalussi.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException exception) {
                }
              }
            }
            if (isCurrentCache) broadcastDownloaded(uri, destination);
            // A foreign download that this service started and still tracks is counted off here
            // too.
            if (isCurrentCache || isDownloading(uri)) endDownload(uri);
          }
          if (!isCurrentCache) {
            String destination = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH");
            // The download belongs to another cache file: let the updater record it there
            if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && destination != null && !destination.isEmpty()) {
              Intent setDownloaded = new Intent("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null, getApplicationContext(), AudioCacheUpdater.class);
              // Copies every extra from the downloader reply, AUTOPLAY and AUTOPLAY_INTENT among
              // them, and then adds the cache filename, KEY and PATH.
              if (intent != null) setDownloaded.putExtras(intent.getExtras());
              setDownloaded.putExtra("com.garlenix.abdurrahmanalussi.extra.AUDIO_CACHE_FILENAME", filename);
              setDownloaded.putExtra("com.garlenix.abdurrahmanalussi.extra.KEY", uri);
              setDownloaded.putExtra("com.garlenix.abdurrahmanalussi.extra.PATH", destination);
              ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
            }
          }
        }
      } else if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
        // Progress updates only the notification; the item status is left unchanged.
        if (uri != null && uri.length() > 0 && (isCurrentCache || cache.hasItem(uri))) {
          long progress = intent.getLongExtra("com.garlenix.abdurrahmanalussi.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.garlenix.abdurrahmanalussi.extra.TOTAL_BYTES", 0);
          String filenameTitle = "";
          String destination = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH");
          if (destination != null) {
            // The notification shows only the last path segment: "/x/y/track.mp3" gives
            // "track.mp3". A backslash is tried when there is no slash.
            int pos = destination.lastIndexOf('/');
            if (pos < 0) pos = destination.lastIndexOf('\\');
            filenameTitle = destination;
            if (pos >= 0) filenameTitle = filenameTitle.substring(pos + 1);
          }
          Notification notification = getNotificationBuilder()
                  .setContentText(filenameTitle)
                  .setProgress((int) total, (int) progress, false)
                  .build();
          // Same id as startForeground, so this updates the foreground notification in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
        // The status changes only where the item is known; the count-off below has its own
        // condition.
        if (uri != null && uri.length() > 0 && (isCurrentCache || cache.hasItem(uri))) {
          cache.setStatus(uri, CacheStatus.CANCELLED);
        }
        // A download started under another cache file is counted off here too.
        if (uri != null && uri.length() > 0 && (isCurrentCache || isDownloading(uri))) endDownload(uri);
      } else if ("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
        // Relays the downloader's message when present; otherwise a generic ERROR.
        if (uri != null && uri.length() > 0 && (isCurrentCache || cache.hasItem(uri))) {
          cache.setStatus(uri, CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent error = new Intent();
            error.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.garlenix.abdurrahmanalussi.extra.ERROR_MESSAGE", errorMessage);
            error.putExtra("com.garlenix.abdurrahmanalussi.extra.FILE", uri);
            localBroadcast.sendBroadcast(error);
          } else broadcastError();
        }
        if (uri != null && uri.length() > 0 && (isCurrentCache || isDownloading(uri))) endDownload(uri);
      }
    }
  }

  /**
   * Handles AudioCacheLoader replies, both normal loads and MERGE_AND_DELETE merges. Only replies
   * for the file in loadingFile, or merge replies, change state.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean deleted = false;
            // The merged-in map for another file absorbs the current map, takes over as cache and
            // is registered under currentFile.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
              AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
              if (cacheMap != null) {
                if (cacheMap != null) {
                  cacheMap.deleteCallback = cacheDeleteListener;
                  cacheMap.statusListener = cacheStatusListener;
                  if (cacheMap != cache && cache != null) cacheMap.mergeFrom(cache);
                  cache = cacheMap;
                  registerCache(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the merged file is deleted.
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                    }
                  });
                  task.execute(path);
                }
                // The merged file is flagged and dropped from the registry, so mergeCache will not
                // load it again.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                deleted = true;
              }
            }
            if (deleted) {
              // Stamped so the merged result counts as unsaved and is written on the next save.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {
            selectCache(filename, true);
            if (filename.equals(pendingFile)) pendingFile = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      } else if ("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.MERGE_AND_DELETE", false);
        // A missing merge source is flagged so mergeCache stops asking for it. A missing normal
        // load is reported, and the empty map from selectCache stays current.
        if (mergeAndDelete) markNotFound(AudioCacheService.this, filename);
        else if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.MERGE_AND_DELETE", false);
        // Merge failures are dropped without a flag, so a later mergeCache may retry the file.
        if (!mergeAndDelete && (filename != null && filename.equals(loadingFile))) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /*
   * Handles broadcast from AudioCacheSaver
   *
   * */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        // Replies for any file but the save in flight are ignored.
        if (filename != null && filename.equals(savingFile)) {
          // Changes made since this save started, in this map or the one switched to, stay
          // unsaved; older ones count as saved until the next status change.
          lastSaveTime = saveStartTime;
          Intent saved = new Intent();
          saved.setAction("com.garlenix.abdurrahmanalussi.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
          localBroadcast.sendBroadcast(saved);
          // Cleared before pendingFile is handled, so a new save of this file can start.
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // lastSaveTime is left unchanged here and on ERROR, so the changes stay unsaved and the
        // next saveCache tries again.
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }
}
