/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the source URI, target path and options from the intent extras, and download fetches the file
 * through HttpDownloader. Outcomes go out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR), each carrying the request's own extras plus the URI. onStartCommand runs on
 * the main thread before an intent is queued, so a CANCEL can set the volatile cancel flags on the
 * service and on the active ProgressReporter while a download is still running. currentUri and
 * requestTimestamp record the active request so that a cancel can be matched against it.
 */
package com.garlenix.abdurrahmanalussi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy set its cancelled flag on the main thread
     * while the worker thread is using it.
     */
    volatile ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the request being handled, 0 when absent; a cancel carrying an older
     * nonzero timestamp is ignored.
     */
    private volatile long requestTimestamp;
    private volatile String currentUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it already exists and overwrite is false, or when the
     * connection step finishes; returns null for null arguments or after an IOException, which is
     * reported through sendError.
     */
    private File download(String uri, String tofilename, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent intent)
    {
        if ((uri == null) || (tofilename == null))
            return null;

        File file = new File(tofilename);

        if (file.isDirectory()){
            String filename = URLUtil.guessFileName(uri, null, null );
            if (filename == null){
                throw new IllegalArgumentException( getString(R.string.unable_to_determine_filename) );
            }

            file = new File(file, filename);
        }

        // This early return sends no DOWNLOADING broadcast, but onHandleIntent still reports the
        // existing file as DOWNLOADED.
        if (overwrite == false && file.exists()){
            return file;
        }
        
        WifiManager.WifiLock wifiLock = null;
        try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                if (wifiLock != null){
                    // Not reference counted, so the single release in finally frees it; if acquire
                    // throws, the download continues without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }catch (UnsupportedOperationException exUA) {
                        exUA.printStackTrace();
                    }
                }
            try {
                // send initial notification
                Intent connectingBroadcast = new Intent();
                connectingBroadcast.setAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADING");
                connectingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    connectingBroadcast.putExtras(intent.getExtras());
                }
                connectingBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
                connectingBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(connectingBroadcast);

                // do actual download
                progressListener = new ProgressReporter(uri, new Intent(intent));
                HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
                // A null connection skips writing but still returns the file, so the caller
                // reports it as downloaded.
                if (connection != null){
                    if (unacceptableContentTypes != null && HttpDownloader.isUnacceptableContentType(connection, unacceptableContentTypes)){
                        connection.disconnect();
                        // FileNotFoundException is an IOException, so the catch below turns this
                        // into an ERROR broadcast with this message.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    // progressListener receives progress callbacks here; its onProgress returns
                    // the cancelled flag for HttpDownloader to act on.
                    HttpDownloader.writeToFile(connection, file, progressListener);
                }

                return file;

            }catch(IOException exIO){
                exIO.printStackTrace();
                sendError(uri, exIO.getMessage(), intent);
            }
        }
        finally{
            // isHeld guards the case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()){
                wifiLock.release();
            }
        }

        // Reached only after a caught IOException.
        return null;
    }

    private void sendCancelled(String uri, Intent intent){
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null){
            cancelledBroadcast.putExtras(intent.getExtras());
        }
        cancelledBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(cancelledBroadcast);
    }

    private void sendError(String uri, String errorMessage, Intent intent){
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null){
            errorBroadcast.putExtras(intent.getExtras());
        }
        errorBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", uri);
        errorBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorBroadcast);
    }


    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts for one request.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent){
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB total gives 5 MB (5% wins); a 10 MB total gives 512 KB, so 2 MB is
         * used; before setTotalBytes, totalBytes is 0 and the result is 2 MB.
         */
        @Override
        public final int getBufferSize(){
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 0x100000 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes){
            // After a cancel no more PROGRESS broadcasts go out, and every later call returns
            // true.
            if (!cancelled){
                Intent progressBroadcast = new Intent();
                progressBroadcast.setAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.PROGRESS");
                progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressBroadcast.putExtras(originalIntent.getExtras());
                }
                progressBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", fromUri);
                progressBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.PROGRESS_BYTES", progressBytes);
                progressBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressBroadcast);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes){
            this.totalBytes = totalBytes;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcastManager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so the reporter's next onProgress returns true and onHandleIntent
        // reports CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy is no download request.
        if ("com.garlenix.abdurrahmanalussi.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so onStartCommand can match a CANCEL against the running request.
        currentUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.garlenix.abdurrahmanalussi.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.garlenix.abdurrahmanalussi.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.garlenix.abdurrahmanalussi.extra.OVERWRITE",true);

        if (currentUri == null || toPath == null){
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = download(currentUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);

        // Cancellation takes precedence over a returned file.
        if (cancelled){
            sendCancelled(currentUri, intent);
            return;
        }

        if (downloadedFile != null){
            // send download broadcast
            Intent downloadedBroadcast = new Intent();
            downloadedBroadcast.setAction("com.garlenix.abdurrahmanalussi.FileDownloader.broadcast.DOWNLOADED");
            downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedBroadcast.putExtras(intent.getExtras());
            }
            downloadedBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI", currentUri);
            downloadedBroadcast.putExtra("com.garlenix.abdurrahmanalussi.extra.TO_PATH", downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedBroadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            // Cancels are handled here instead of in the queue, because queued intents only run
            // after the current download finishes.
            if ((action != null) && action.equals("com.garlenix.abdurrahmanalussi.FileDownloader.action.CANCEL") ) {

                String fromUri = intent.getStringExtra("com.garlenix.abdurrahmanalussi.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.garlenix.abdurrahmanalussi.extra.TIMESTAMP", 0);
                boolean timestampOk = true;
                // Example: a cancel stamped 1000 against a request stamped 1200 fails the check
                // and is ignored; if either value is 0, the check passes.
                if ((timestamp != 0) && (requestTimestamp != 0)) {
                    timestampOk = timestamp >= requestTimestamp;
                }

                // no uri cancels unconditionally; otherwise it must match the current download
                if ((fromUri == null)
                        || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // onHandleIntent also sends CANCELLED once download returns, so listeners can
                    // receive two CANCELLED broadcasts for one request.
                    sendCancelled(currentUri, intent);

                    // Stopping leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // The CANCEL intent is still queued here; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

}
