/*
 * Drives the FileDownloader service end to end against loopback HTTP servers under Robolectric.
 * Requests go out as explicit intents, and pump builds and runs the services they start. record
 * gathers the local broadcasts the downloader sends, and await keeps idling the main looper and
 * pumping until a condition holds. The shared started list lets tearDown destroy every service a
 * test ran; tearDown also clears three cache registrations. A second test calls HttpDownloader
 * directly to check content-type filtering and buffer-by-buffer progress.
 */
package com.garlenix.abdurrahmanalussi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

  /**
   * Package prefix put in front of every action and extra name the downloader uses.
   */
  static final String X = "com.garlenix.abdurrahmanalussi.";
  /** Services run by the tests; destroyed after each, so none hears the next test's broadcasts. */
  static final List<ServiceController<?>> started = new ArrayList<>();

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static byte[] bytes(int n) {
    byte[] b = new byte[n];
    // Seeding with the length makes the body the same on each run for a given size.
    new Random(n).nextBytes(b);
    return b;
  }

  /** Collects the local broadcasts with these actions (after the package prefix). */
  static List<Intent> record(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(X + action);
    // Every category an intent carries must appear in the filter, so this lets broadcasts that
    // carry the default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    List<Intent> got = new ArrayList<>();
    LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, filter);
    return got;
  }

  static List<String> actions(List<Intent> got) {
    // Keeps only the text after the last dot, so X + "FileDownloader.broadcast.PROGRESS" becomes
    // "PROGRESS".
    return got.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).collect(Collectors.toList());
  }

  static long count(List<Intent> got, String action) {
    return got.stream().filter(i -> i.getAction().equals(X + action)).count();
  }

  static Intent next() {
    // Pops the next service start the shadow application recorded, or null once none is left.
    return shadowOf(app()).getNextStartedService();
  }

  /** Runs the services that the code started, as the system would; Robolectric does not. */
  @SuppressWarnings("unchecked")
  static void pump() throws ClassNotFoundException {
    // Builds each started service from the class named in its intent's component, then runs
    // onCreate and one onStartCommand with start id 1, keeping the controller for tearDown.
    for (Intent i; (i = next()) != null; )
      started.add(Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1));
  }

  /** Delivers broadcasts and posted work and runs started services until done (10 s at most). */
  static void await(BooleanSupplier done) throws Exception {
    for (int n = 0; ; n++) {
      // Idling first delivers queued local broadcasts, whose receivers may start more services for
      // pump to run.
      shadowOf(Looper.getMainLooper()).idle();
      pump();
      if (done.getAsBoolean()) return;
      // 1000 rounds with a 10 ms sleep each give the 10 s limit.
      assertTrue("timed out", n < 1000);
      Thread.sleep(10);
    }
  }

  /** Keeps the single-threaded server busy with a body nobody reads until the socket is closed. */
  static Socket gate(LocalAudioServer server) throws IOException {
    Socket gate = new Socket();
    // A small receive buffer lets the unread body fill the socket, so the server's one thread
    // stays blocked writing it.
    gate.setReceiveBufferSize(4096);
    gate.connect(new InetSocketAddress("127.0.0.1", new URL(server.url("/")).getPort()));
    gate.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
    // Reading one byte waits until the server has begun the response and is therefore busy.
    gate.getInputStream().read();
    return gate;
  }

  @After
  public void tearDown() {
    for (ServiceController<?> controller : started) controller.destroy();
    started.clear();
    // Registering null clears each cache name a test may have registered.
    for (String name : new String[] {"audio_cache.dat", "Podcast21908_cache.dat", "other.dat"})
      AudioCacheService.registerCache(name, null);
  }

  private static Intent request(String uri, File to) {
    // test.ECHO is not a downloader extra; the test expects its value 7 back on each broadcast.
    return new Intent(app(), FileDownloader.class).putExtra(X + "extra.FROM_URI", uri)
            .putExtra(X + "extra.TO_PATH", to.getAbsolutePath()).putExtra("test.ECHO", 7);
  }

  @Test
  public void downloadsRefusesAndCancels() throws Exception {
    byte[] body = bytes(5000);
    List<Intent> got = record("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
    File a = new File(app().getFilesDir(), "a.mp3");
    File h = new File(app().getFilesDir(), "h.mp3");
    try (LocalAudioServer audio = new LocalAudioServer(body, "audio/mpeg");
         LocalAudioServer html = new LocalAudioServer("<html></html>".getBytes(), "text/html; charset=utf-8")) {
      app().startService(request(audio.url("/a.mp3"), a));
      // A 5000-byte body gives one PROGRESS between DOWNLOADING and DOWNLOADED.
      await(() -> got.size() == 3);
      assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(got));
      for (Intent i : got) assertEquals(7, i.getIntExtra("test.ECHO", 0));
      // PROGRESS carries the total, 5000, which matches the response length.
      assertEquals(body.length, got.get(1).getLongExtra(X + "extra.TOTAL_BYTES", 0));
      assertEquals(a.getAbsolutePath(), got.get(2).getStringExtra(X + "extra.TO_PATH"));
      assertArrayEquals(body, Files.readAllBytes(a.toPath()));

      got.clear();
      // The server sends text/html with a charset parameter, yet the plain text/html entry still
      // rejects it, and no file is left behind.
      app().startService(request(html.url("/h.mp3"), h).putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES",
              new ArrayList<>(Arrays.asList("text/html"))));
      await(() -> got.size() == 2);
      assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(got));
      assertFalse(h.exists());

      got.clear();
      Files.write(h.toPath(), "old".getBytes());
      // With OVERWRITE false and the file present, only DOWNLOADED is sent and the old content
      // stays.
      app().startService(request(audio.url("/h.mp3"), h).putExtra(X + "extra.OVERWRITE", false));
      await(() -> got.size() == 1);
      assertEquals(Arrays.asList("DOWNLOADED"), actions(got));
      assertEquals("old", new String(Files.readAllBytes(h.toPath())));

      got.clear();
      // Without TO_PATH, the single broadcast carries the invalid-parameters message.
      app().startService(new Intent(app(), FileDownloader.class).putExtra(X + "extra.FROM_URI", audio.url("/x.mp3")));
      await(() -> got.size() == 1);
      assertEquals(app().getString(R.string.error_invalid_parameters), got.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));

      // A cancel with no extras, and one for no running download that then waits in the queue
      got.clear();
      // The two cancels together yield only the one CANCELLED that heads the list below.
      Robolectric.buildService(FileDownloader.class, new Intent(X + "FileDownloader.action.CANCEL")).create().startCommand(0, 1).destroy();
      ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
              new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", audio.url("/x.mp3"))).create().startCommand(0, 1);
      started.add(downloader);
      // A folder as the target: the file is named after the URI
      downloader.withIntent(request(audio.url("/d.mp3"), app().getFilesDir())).startCommand(0, 2);
      await(() -> count(got, "FileDownloader.broadcast.DOWNLOADED") == 1);
      assertEquals(Arrays.asList("CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(got));
      assertArrayEquals(body, Files.readAllBytes(new File(app().getFilesDir(), "d.mp3").toPath()));
    }

    got.clear();
    // 16 << 20 is 16,777,216 bytes, far more than the gate's buffer can take, so the server stays
    // stuck on the gate.
    try (LocalAudioServer slow = new LocalAudioServer(new byte[16 << 20], "audio/mpeg")) {
      Socket gate = gate(slow);
      String uri = slow.url("/c.mp3");
      ServiceController<FileDownloader> downloader =
              Robolectric.buildService(FileDownloader.class, request(uri, a)).create().startCommand(0, 1);
      // The download has announced itself but can get no response while the gate holds the server.
      await(() -> got.size() == 1);
      // Cancelling by URI broadcasts CANCELLED straight away, and that broadcast names the URI.
      downloader.withIntent(new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", uri)).startCommand(0, 2);
      downloader.destroy(); // as the system does after the service's stopSelf
      gate.close();
      // Closing the gate frees the server, and a second CANCELLED follows.
      await(() -> count(got, "FileDownloader.broadcast.CANCELLED") == 2);
      assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), actions(got));
      assertEquals(uri, got.get(1).getStringExtra(X + "extra.FROM_URI"));
    }
  }

  @Test
  public void writeToFileReportsEachBufferAndStopsWhenAsked() throws Exception {
    byte[] body = bytes(2500);
    File file = new File(app().getFilesDir(), "w.mp3");
    List<Long> seen = new ArrayList<>();
    // Records each running count and stores the total as a negative number, so both kinds share
    // one list. onProgress returns true at stopAt, which asks writeToFile to stop.
    class Callback implements HttpDownloader.ProgressCallback {
      final long stopAt;

      Callback(long stopAt) {
        this.stopAt = stopAt;
      }

      public int getBufferSize() {
        return 1000;
      }

      public boolean onProgress(long bytes) {
        seen.add(bytes);
        return bytes == stopAt;
      }

      public void setTotalBytes(long total) {
        seen.add(-total);
      }
    }
    try (LocalAudioServer server = new LocalAudioServer(body, "Audio/MPEG; charset=x")) {
      HttpURLConnection connection = HttpDownloader.openConnection(server.url("/w"), "audio/*", null, 5000, 5000);
      // Matching ignores case and parameters, so "Audio/MPEG; charset=x" counts as audio/mpeg.
      assertTrue(HttpDownloader.isUnacceptableContentType(connection, Arrays.asList("text/html", "audio/mpeg")));
      assertFalse(HttpDownloader.isUnacceptableContentType(connection, Arrays.asList("text/html")));
      HttpDownloader.writeToFile(connection, file, new Callback(-1));
      // The total comes first, then the running count after each 1000-byte buffer: 1000, 2000,
      // then the last 500 for 2500.
      assertEquals(Arrays.asList(-2500L, 1000L, 2000L, 2500L), seen);
      assertArrayEquals(body, Files.readAllBytes(file.toPath()));

      seen.clear();
      // Stopping at 1000 ends the copy after the first buffer and removes the partial file.
      HttpDownloader.writeToFile(HttpDownloader.openConnection(server.url("/w"), null, null, 5000, 5000), file, new Callback(1000));
      assertEquals(Arrays.asList(-2500L, 1000L), seen);
      assertFalse(file.exists());
    }
  }
}
