/*
 * Loads one cache file on the IntentService worker thread, one intent at a time: it reads the map
 * in the format AudioCacheMap.writeTo produces, hands it to AudioCacheService, then tells local
 * receivers the outcome.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME, registers the map under that name with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  static AudioCacheMap load(Context context, String filename) throws IOException {
    // try-with-resources closes the stream even when readFrom throws; openFileInput throws
    // FileNotFoundException when the file does not exist yet.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
      return AudioCacheMap.readFrom(in);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME");
    // LOADED is the default; only the catches below replace it.
    String action = "com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.LOADED";
    try {
      AudioCacheService.registerCache(filename, load(this, filename));
    } catch (FileNotFoundException e) {
      action = "com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      action = "com.garlenix.abdurrahmanalussi.AudioCacheLoader.broadcast.ERROR";
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.garlenix.abdurrahmanalussi.extra.FILENAME", filename);
    // The flag is only passed through, defaulting to false; this service neither merges nor
    // deletes anything.
    result.putExtra("com.garlenix.abdurrahmanalussi.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
