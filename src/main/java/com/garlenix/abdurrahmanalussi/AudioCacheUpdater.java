package com.garlenix.abdurrahmanalussi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * registered map of AUDIO_CACHE_FILENAME, else that file, else a new map. Saves it and broadcasts
 * SAVED with the incoming extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(1002, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.garlenix.abdurrahmanalussi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.KEY");
    Intent result = new Intent("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.SAVED");
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.load(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.PATH"));
      map.setComplete(key, true);
      map.setStatus(key, CacheStatus.DOWNLOADED);
      AudioCacheSaver.save(this, filename, map);
      result.putExtras(intent.getExtras());
    } catch (IOException e) {
      e.printStackTrace();
      result.setAction("com.garlenix.abdurrahmanalussi.AudioCacheUpdater.broadcast.ERROR");
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.garlenix.abdurrahmanalussi.extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
