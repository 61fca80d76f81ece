package com.garlenix.abdurrahmanalussi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class HttpDownloader {

  /**
   * Told of a download's size and progress; onProgress returns true to stop it.
   */
  public interface ProgressCallback {
    int getBufferSize();

    boolean onProgress(long bytesSoFar);

    void setTotalBytes(long totalBytes);
  }

  private HttpDownloader() {
  }

  /**
   * Opens a GET request and waits for the response. HttpURLConnection follows redirects itself
   * only within one protocol, so this follows the others (http to https) too, up to five.
   *
   * @param userAgent the User-Agent header, or null for the default
   * @throws IOException on a failed connection or a status other than 2xx
   */
  public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                 int connectTimeoutMs, int readTimeoutMs) throws IOException {
    URL url = new URL(uri);
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(connectTimeoutMs);
      connection.setReadTimeout(readTimeoutMs);
      if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
      if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
      int status = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      if (status / 100 == 3 && location != null && redirects < 5) {
        connection.disconnect();
        url = new URL(url, location);
      } else if (status / 100 != 2) {
        connection.disconnect();
        throw new IOException("HTTP " + status + " for " + url);
      } else {
        return connection;
      }
    }
  }

  /**
   * True when the response's media type, without parameters, is one of types (any case).
   */
  public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
    String contentType = connection.getContentType();
    if (contentType == null) return false;
    String mediaType = contentType.split(";")[0].trim();
    for (String type : types) {
      if (type.equalsIgnoreCase(mediaType)) return true;
    }
    return false;
  }

  /**
   * Writes the response body to file. The callback hears the content length first, then the
   * byte count each time another getBufferSize() bytes are written and once at the end. A stop
   * asked by onProgress, like a failure, deletes the incomplete file, so that a later download
   * that keeps existing files does not take it for a finished one.
   */
  public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
    boolean finished = false;
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      callback.setTotalBytes(connection.getContentLength());
      byte[] buffer = new byte[8192];
      long written = 0;
      long reported = -1;
      long nextReport = callback.getBufferSize();
      int count;
      // A read never passes the next report mark, so every mark is reported exactly.
      while ((count = in.read(buffer, 0, (int) Math.max(1, Math.min(buffer.length, nextReport - written)))) != -1) {
        out.write(buffer, 0, count);
        written += count;
        if (written >= nextReport) {
          reported = written;
          if (callback.onProgress(written)) return;
          nextReport = written + callback.getBufferSize();
        }
      }
      if (reported != written) callback.onProgress(written);
      finished = true;
    } finally {
      connection.disconnect();
      if (!finished) file.delete();
    }
  }
}
