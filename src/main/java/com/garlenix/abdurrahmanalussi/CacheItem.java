package com.garlenix.abdurrahmanalussi;

import android.content.Context;

/**
 * One entry of an audio cache: the downloaded file of a key (the audio uri), how far it was
 * played (ms) and its status.
 */
public class CacheItem {

  public enum CacheStatus {
    NONE(R.string.cache_status_none),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    READY(R.string.cache_status_ready),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    STREAMING(R.string.cache_status_streaming),
    PLAYING(R.string.cache_status_playing),
    PAUSED(R.string.cache_status_paused),
    STOPPED(R.string.cache_status_stopped);

    private final int labelId;

    CacheStatus(int labelId) {
      this.labelId = labelId;
    }

    public String getLabel(Context context) {
      return context.getString(labelId);
    }
  }

  public String key;
  /**
   * "" until a download destination is set.
   */
  public String path = "";
  public int progress;
  public boolean complete;
  public CacheStatus status = CacheStatus.NONE;

  CacheItem(String key) {
    this.key = key;
  }

  public static CacheItem empty() {
    return new CacheItem("");
  }
}
