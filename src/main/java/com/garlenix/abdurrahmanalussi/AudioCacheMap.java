package com.garlenix.abdurrahmanalussi;

import android.os.Environment;
import android.webkit.URLUtil;

import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the audio uri). The services read and write it on
 * their worker threads while the main thread changes it, so the entry table is guarded by this
 * map's lock; the listener is called outside it.
 */
public class AudioCacheMap {

  public interface DeleteCallback {
    void onDelete(String key, String path, boolean success);
  }

  /**
   * A stand-in with no entries; never a service's live map.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private final Map<String, CacheItem> items = new HashMap<>();
  public AudioCacheApi.StatusListener statusListener;
  /**
   * Set by the owning service, which rebinds it with the listener; the map deletes no files.
   */
  public DeleteCallback deleteCallback;

  public AudioCacheMap(DeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
  }

  private synchronized CacheItem find(String key) {
    return items.get(key);
  }

  private synchronized CacheItem obtain(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem(key);
      items.put(key, item);
    }
    return item;
  }

  private synchronized List<CacheItem> snapshot() {
    return new ArrayList<>(items.values());
  }

  public int getProgress(String key) {
    CacheItem item = find(key);
    return item != null ? item.progress : 0;
  }

  public void setProgress(String key, int progress) {
    obtain(key).progress = progress;
  }

  public void setProgressAndStatus(String key, int progress, CacheStatus status) {
    setProgress(key, progress);
    setStatus(key, status);
  }

  /**
   * Tells the status listener only when the status actually changes.
   */
  public void setStatus(String key, CacheStatus status) {
    CacheItem item = obtain(key);
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) statusListener.onStatusChanged(key, status);
    }
  }

  public CacheStatus getStatus(String key) {
    CacheItem item = find(key);
    return item != null ? item.status : CacheStatus.NONE;
  }

  public void setComplete(String key, boolean complete) {
    obtain(key).complete = complete;
  }

  public boolean isInCache(String key) {
    CacheItem item = find(key);
    return item != null && item.complete && item.path.length() > 0;
  }

  public String getFilePath(String key) {
    CacheItem item = find(key);
    return item != null ? item.path : "";
  }

  public void setPath(String key, String path) {
    obtain(key).path = path;
  }

  /**
   * No Context is passed, so downloads go to the public Podcasts folder of external storage.
   */
  public String getDirectory() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
  }

  public String getDownloadPath(String uri) {
    return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
  }

  public boolean hasItem(String key) {
    return find(key) != null;
  }

  public CacheItem getItem(String key) {
    CacheItem item = find(key);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Adds the entries of other whose keys this map lacks; entries already here are kept.
   */
  public synchronized void mergeFrom(AudioCacheMap other) {
    for (CacheItem item : other.snapshot()) {
      if (!items.containsKey(item.key)) items.put(item.key, item);
    }
  }

  /**
   * Writes the entries as a count followed by key, path, progress, complete and status name each.
   */
  public void writeTo(DataOutput out) throws IOException {
    List<CacheItem> entries = snapshot();
    out.writeInt(entries.size());
    for (CacheItem item : entries) {
      out.writeUTF(item.key);
      out.writeUTF(item.path);
      out.writeInt(item.progress);
      out.writeBoolean(item.complete);
      out.writeUTF(item.status.name());
    }
  }

  /**
   * Reads what writeTo wrote into a new map without callbacks.
   */
  public static AudioCacheMap readFrom(DataInput in) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    for (int count = in.readInt(); count > 0; count--) {
      CacheItem item = new CacheItem(in.readUTF());
      item.path = in.readUTF();
      item.progress = in.readInt();
      item.complete = in.readBoolean();
      item.status = CacheStatus.valueOf(in.readUTF());
      map.items.put(item.key, item);
    }
    return map;
  }
}
