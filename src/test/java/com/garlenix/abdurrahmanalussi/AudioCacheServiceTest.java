/*
 * Exercises AudioCacheService through its public calls and the broadcasts it sends, against local
 * HTTP servers. Each test gets its service from bind, which starts it with START, adds its
 * controller to started and unwraps the ServiceBinder; tearDown runs FileDownloaderTest's cleanup
 * after every test. The first test covers download, a repeated request, deletion and cancellation.
 * The second covers saving, reloading and merging cache files. The third covers a download that
 * finishes after the active cache file has changed.
 */
package com.garlenix.abdurrahmanalussi;

import static com.garlenix.abdurrahmanalussi.FileDownloaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.garlenix.abdurrahmanalussi.CacheItem.CacheStatus;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /** Starts and binds the service as the episode screen does, through its ServiceBinder. */
  private static AudioCacheService bind() {
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
            new Intent(X + "AudioCache.action.START")).create().startCommand(0, 1);
    started.add(controller);
    // onBind must return a ServiceBinder; its weak reference yields the running service instance,
    // so its methods can be called directly.
    return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(controller.getIntent())).serviceReference.get();
  }

  private static List<String> statuses(List<Intent> got, String key) {
    // Keeps only the intents whose FILE extra equals key, in the order received, and maps each to
    // its STATUS. Intents with no FILE extra drop out, because key.equals(null) is false.
    return got.stream().filter(i -> key.equals(i.getStringExtra(X + "extra.FILE")))
            .map(i -> i.getStringExtra(X + "extra.STATUS")).collect(Collectors.toList());
  }

  @After
  public void tearDown() {
    new FileDownloaderTest().tearDown();
  }

  @Test
  public void downloadsCancelsAndDeletes() throws Exception {
    byte[] body = bytes(3000);
    List<Intent> got = record("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "FileDownloader.broadcast.CANCELLED");
    AudioCacheService service = bind();
    try (LocalAudioServer server = new LocalAudioServer(body, "audio/mpeg")) {
      String a = server.url("/a.mp3");
      String b = server.url("/b.mp3");
      assertTrue(service.downloadFile(a, false, false, null));
      assertTrue(service.downloadFile(b, false, false, null));
      await(() -> count(got, "AudioCache.broadcast.DOWNLOADED") == 2);
      for (String uri : new String[] {a, b}) {
        // Each uri must pass through QUEUED, DOWNLOADING and DOWNLOADED in that order, and the
        // stored file must equal the 3000 served bytes.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(got, uri));
        assertTrue(service.isInCache(uri));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
      }
      // A third request for a uri already in the cache gives an ALREADY_IN_CACHE broadcast instead
      // of a download, and the service leaves the foreground.
      service.downloadFile(a, false, false, null);
      await(() -> count(got, "AudioCache.broadcast.ALREADY_IN_CACHE") == 1);
      assertTrue(shadowOf(service).isForegroundStopped());

      File file = new File(service.getFilePath(a));
      assertTrue(service.deleteCachedFile(a));
      await(() -> count(got, "AudioCache.broadcast.DELETED") == 1);
      assertFalse(file.exists());
      assertFalse(service.isInCache(a));
      // Deletion adds READY as the fourth status for a.
      assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses(got, a));
      // A uri the cache never held is not deleted and returns false.
      assertFalse(service.deleteCachedFile("http://127.0.0.1/unknown.mp3"));
    }

    // 16 << 20 is 16,777,216 bytes, so the download is still running when it is cancelled.
    try (LocalAudioServer slow = new LocalAudioServer(new byte[16 << 20], "audio/mpeg")) {
      Socket gate = gate(slow);
      String c = slow.url("/c.mp3");
      service.downloadFile(c, false, false, null);
      // FileDownloader is driven by hand: one start command with startId 1 before the cancel, a
      // second with startId 2 after it, then destroy.
      ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
      await(() -> service.getStatus(c) == CacheStatus.DOWNLOADING);
      service.cancelDownload(c);
      downloader.withIntent(next()).startCommand(0, 2);
      downloader.destroy(); // as the system does after the service's stopSelf
      // Runs the main-looper work queued so far, so the status read next takes it into account.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(CacheStatus.CANCELLED, service.getStatus(c));
      gate.close();
      // Two CANCELLED broadcasts are awaited once the gate closes, and the status must still be
      // CANCELLED after them.
      await(() -> count(got, "FileDownloader.broadcast.CANCELLED") == 2);
      assertEquals(CacheStatus.CANCELLED, service.getStatus(c));
    }
  }

  @Test
  public void savesLoadsAndMergesCacheFiles() throws Exception {
    List<Intent> got = record("AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED");
    AudioCacheService first = bind();
    // "old" is written into the map for Podcast21908_cache.dat and "new" into the one for
    // audio_cache.dat; each switch reports an ERROR, since neither file exists yet.
    first.switchTo("Podcast21908_cache.dat");
    await(() -> count(got, "AudioCache.broadcast.ERROR") == 1); // no such file yet
    first.setProgressAndStatus("old", 7, CacheStatus.STOPPED);
    first.switchTo("audio_cache.dat");
    Thread.sleep(5);
    first.setProgressAndStatus("new", 42, CacheStatus.PAUSED); // before the old file's save reports back
    await(() -> count(got, "AudioCache.broadcast.ERROR") == 2 && count(got, "AudioCacheSaver.broadcast.SAVED") == 1);
    // Sends SAVE_CACHE with ONLY_IF_CHANGED set straight to onStartCommand with startId 2. The
    // second SAVED broadcast must name audio_cache.dat.
    first.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
    await(() -> count(got, "AudioCache.broadcast.SAVED") == 2);
    assertEquals("audio_cache.dat", got.get(got.size() - 1).getStringExtra(X + "extra.FILENAME"));

    // A new process: the first service is gone, nothing is registered, both files are on disk.
    tearDown();
    AudioCacheService second = bind();
    second.switchTo("audio_cache.dat");
    await(() -> count(got, "AudioCache.broadcast.LOADED") == 1);
    // The reloaded file holds "new" with progress 42 and status PAUSED, but not "old", which was
    // saved to the other file.
    assertEquals(42, second.getProgress("new"));
    assertEquals(CacheStatus.PAUSED, second.getStatus("new"));
    assertFalse(second.hasItem("old"));

    // Merging brings "old" back with 7 and STOPPED and keeps "new". The wait also requires the
    // merged file to be gone from the files directory.
    second.mergeCache("Podcast21908_cache.dat");
    await(() -> count(got, "AudioCache.broadcast.LOADED") == 2 && !app().getFileStreamPath("Podcast21908_cache.dat").exists());
    assertEquals(7, second.getProgress("old"));
    assertEquals(CacheStatus.STOPPED, second.getStatus("old"));
    assertEquals(CacheStatus.PAUSED, second.getStatus("new"));
    // Merging the file again, now that it no longer exists, must leave next() returning null.
    second.mergeCache("Podcast21908_cache.dat");
    assertNull(next());
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
    // Downloader errors go to their own list, so the single failure of the html download can be
    // awaited apart from got.
    List<Intent> got = record("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED");
    List<Intent> errors = record("FileDownloader.broadcast.ERROR");
    AudioCacheService service = bind();
    try (LocalAudioServer server = new LocalAudioServer(bytes(3000), "audio/mpeg");
         LocalAudioServer html = new LocalAudioServer("<html></html>".getBytes(), "text/html")) {
      String uri = server.url("/u.mp3");
      PendingIntent autoplay = PendingIntent.getActivity(app(), 1,
              new Intent("test.AUTOPLAY").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
      service.switchTo("other.dat");
      service.downloadFile(uri, false, true, autoplay);
      service.downloadFile(html.url("/h.mp3"), false, false, null); // fails after the switch
      service.switchTo("audio_cache.dat");
      // The download began while other.dat was active. After switching back it must be saved by
      // AudioCacheUpdater with FROM_URI set to uri, start the autoplay activity, and be absent
      // from the current cache.
      await(() -> count(got, "AudioCache.broadcast.DOWNLOADED") == 1 && errors.size() == 1);
      assertTrue(shadowOf(service).isForegroundStopped());
      assertEquals(1, count(got, "AudioCacheUpdater.broadcast.SAVED"));
      assertEquals(uri, got.get(got.size() - 1).getStringExtra(X + "extra.FROM_URI"));
      assertEquals("test.AUTOPLAY", shadowOf(app()).getNextStartedActivity().getAction());
      assertFalse(service.hasItem(uri));

      AudioCacheService.registerCache("other.dat", null); // read it back from its file
      service.switchTo("other.dat");
      // A single LOADED proves other.dat was read from disk, and uri is then found in it.
      await(() -> count(got, "AudioCache.broadcast.LOADED") == 1);
      assertTrue(service.isInCache(uri));
    }
  }
}
