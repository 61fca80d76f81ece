/*
 * Saves a registered cache map to app-private storage from a foreground IntentService.
 * onStartCommand puts the service in the foreground before the intent is queued. onHandleIntent
 * then runs on the worker thread: it looks the map up in AudioCacheService by file name,
 * serialises it with writeTo and broadcasts the result locally. The static save and
 * foregroundNotification are also used by AudioCacheUpdater, which writes cache files the same
 * way.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, then broadcasts SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  static void save(Context context, String filename, AudioCacheMap map) throws IOException {
    // MODE_PRIVATE replaces any earlier contents of the file; try-with-resources flushes the
    // buffer and closes the stream, also when writeTo fails.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      map.writeTo(out);
    }
  }

  /**
   * The notification of a service started with startForegroundService, on the "audio_cache"
   * channel, which is created here if AudioCacheService has not made it yet.
   */
  static Notification foregroundNotification(Context context) {
    // Notification channels exist only from API 26, so older versions skip this; the builder's
    // channel id is then not used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager.getNotificationChannel("audio_cache") == null) {
        manager.createNotificationChannel(new NotificationChannel("audio_cache",
                context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
      }
    }
    return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on every start, before the intent is handled, so a service started with
    // startForegroundService enters the foreground promptly. Id 1001 keeps its notification apart
    // from AudioCacheUpdater's 1002.
    startForeground(1001, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
    Intent result = new Intent("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.SAVED");
    try {
      save(this, filename, AudioCacheService.getCacheMap(filename));
    } catch (IOException e) {
      e.printStackTrace();
      // Only the action changes on failure; FILENAME is attached either way, so the receiver can
      // tell which save finished.
      result.setAction("com.garlenix.abdurrahmanalussi.AudioCacheSaver.broadcast.ERROR");
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
