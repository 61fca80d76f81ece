/*
 * Queries a cache entry's progress and status by key, and declares a callback for status changes.
 */
package com.garlenix.abdurrahmanalussi;

import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

public interface AudioCacheApi {

  int getProgress(String key);

  CacheStatus getStatus(String key);

  interface StatusListener {
    void onStatusChanged(String key, CacheStatus status);
  }
}
