/*
 * Downloads one URL per queued request into a file on the worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras into fields, and downloadFile resolves the target path,
 * holds a Wi-Fi lock and streams the body through ConnectionUtils, while a
 * DownloadProgressListener sends progress. A cancel intent is matched in onStartCommand on the
 * main thread and sets the shared cancelled flags, which the listener hands back on its next
 * progress call. Every broadcast carries the request's own extras plus the URI.
 */
package com.mivorio.dev130378.app163255;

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

/**
 * An IntentService subclass for handling asynchronous file downloading requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Keys read from the request intent; EXTRA_FROM_URI and EXTRA_TIMESTAMP also travel with
     * ACTION_CANCEL to pick which download to stop.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app163255.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev130378.app163255.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app163255.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app163255.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev130378.app163255.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app163255.extra.TIMESTAMP";
    public static final String ACTION_CANCEL = "com.mivorio.dev130378.app163255.FileDownloader.action.CANCEL";

    /**
     * These actions go through LocalBroadcastManager, so only receivers in this app's process see
     * them.
     */
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev130378.app163255.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.mivorio.dev130378.app163255.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.mivorio.dev130378.app163255.FileDownloader.broadcast.CANCELLED";

    private static final String ACTION_DOWNLOADED = "com.mivorio.dev130378.app163255.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app163255.FileDownloader.broadcast.ERROR";
    /**
     * Extras added to outgoing broadcasts on top of the copied request extras.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app163255.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app163255.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app163255.extra.TOTAL_BYTES";

    LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Callback of the current download, kept so a cancel or onDestroy can set its flag; replaced
     * at the start of each download.
     */
    DownloadProgressListener listener;

    /**
     * Turns progress reports from ConnectionUtils into PROGRESS broadcasts and hands back the
     * cancel flag.
     */
    private final class DownloadProgressListener implements ConnectionUtils.ProgressCallback {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Set from the service's main-thread handlers; once true, progress broadcasts stop.
         */
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Progress steps are 5% of the total but never below 2,097,152 bytes: a
            // 100,000,000-byte file gives 5,000,000, while a 10,000,000-byte file gives 500,000
            // and falls back to 2,097,152, as does a total still at zero.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }

                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            // The flag is returned even when no broadcast was sent, so the caller can see a cancel
            // on the next progress call.
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a transfer still running on the worker thread see the cancel
        // through the listener's return value.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel intents are matched here on the main thread, because the worker is busy with the
        // running download and would reach the intent only after it ends.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A zero timestamp on either side passes; otherwise the cancel must be at least as
                // new as the running request, so with a download stamped 100 a cancel stamped 90
                // is ignored and one stamped 100 or 150 applies.
                boolean far = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the current download's.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && far)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reports the running download's URI, not the cancel intent's, which may be
                    // null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent discards it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so a later cancel request can be matched against this download;
        // overwrite defaults to true.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // downloadFile broadcasts its own I/O errors and returns null for them, so a null here
        // needs no further report.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel takes precedence over a returned file, so a transfer stopped through the
        // listener is reported as cancelled rather than downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            Intent successIntent = new Intent();
            successIntent.setAction(ACTION_DOWNLOADED);
            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                successIntent.putExtras(intent.getExtras());
            }

            // EXTRA_TO_PATH is replaced by the resolved absolute path, which differs from the
            // request when it named a directory.
            successIntent.putExtra(EXTRA_FROM_URI, fromUri);
            successIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());

            localBroadcastManager.sendBroadcast(successIntent);
        }

    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) return null;
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName != null) {
                file = new File(file, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite off, an existing file is returned untouched and onHandleIntent reports it
        // as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; an acquire
                // that throws UnsupportedOperationException is logged and the download goes on
                // without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                final String toString = file.getAbsolutePath();

                // Starting the download
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(ACTION_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    downloadingIntent.putExtras(intent.getExtras());
                }

                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toString);
                localBroadcastManager.sendBroadcast(downloadingIntent);

                // A fresh listener per download, given a copy of the request intent so its
                // progress broadcasts carry the same extras.
                listener = new DownloadProgressListener(fromUri, new Intent(intent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = ConnectionUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is thrown as FileNotFoundException so the
                    // IOException handler below turns it into an ERROR broadcast.
                    if (unacceptableMimeTypes != null && ConnectionUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    ConnectionUtils.download(connection, file, listener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                return null;
            }

        } finally {
            // Runs after success, I/O errors and thrown exceptions alike, so the lock is released
            // whenever it is still held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Cancelled
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        // Request extras are copied first so the explicit EXTRA_FROM_URI afterwards overrides any
        // value they held.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }

        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Download error
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        // Same layout as the cancel broadcast plus EXTRA_ERROR_MESSAGE, which may be null when the
        // exception carried no message.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

}
