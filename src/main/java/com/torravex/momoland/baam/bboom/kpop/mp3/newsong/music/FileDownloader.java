/*
 * Downloads one URI at a time to a file path on the IntentService worker thread, and reports
 * downloading, progress, downloaded, cancelled and error states as local broadcasts that carry the
 * request's own extras. Cancel intents are examined on the main thread in onStartCommand, where
 * they are matched against the running request by URI and timestamp. A matching cancel sets the
 * cancelled flags, which ProgressListener hands back to DownloadHelper from onProgress. A cancel
 * for any other URI is stored in queuedCancels and checked when that request reaches
 * onHandleIntent. fromUri, timestamp, cancelled and cancelSent are volatile because both threads
 * read them.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Obtained in onCreate; every send method posts through it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the download in progress, replaced for each download; onStartCommand and
     * onDestroy set its flag to reach a running transfer.
     */
    ProgressListener listener;
    private volatile boolean cancelled;
    private volatile boolean cancelSent;
    /**
     * fromUri and timestamp describe the request being processed; the worker thread writes them
     * and onStartCommand reads them to match cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels aimed at queued requests: the cancel's timestamp by URI. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it is queued only to keep the start ids in step.
        if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
        // A missing timestamp reads as 0, which any cancel matches.
        timestamp = intent.getLongExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may still be null here, and the error broadcast then carries a null
            // FROM_URI.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Removing the entry means a stored cancel is used at most once: a cancel stamped 1000
        // stops a request stamped 900, while a request stamped 1100 downloads and the cancel is
        // dropped.
        Long cancelTimestamp = queuedCancels.remove(fromUri);
        if (cancelTimestamp != null && cancels(cancelTimestamp, timestamp)) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        File location = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence over a returned file. A null location without cancellation
        // means an error was already broadcast. A cancel already broadcast by onStartCommand is
        // not sent again.
        if (cancelled) {
            if (!cancelSent) {
                sendCancelledBroadcast(fromUri, intent);
            }
        } else if (location != null) {
            // download complete
            sendDownloadedBroadcast(fromUri, location.getAbsolutePath(), intent);
        }
    }

    /**
     * Cancel requests are checked here, on the main thread, because the worker thread is busy with
     * the running download. A cancel for another URI is kept for its queued request. The intent is
     * still passed on to the queue afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TIMESTAMP", 0);
                // Compared against the running request's timestamp, which stays 0 before any
                // request and so matches any cancel.
                boolean matchingTimestamp = cancels(cancelTimestamp, timestamp);
                // A cancel with no URI stops whatever is running, whatever its timestamp; an empty
                // URI does nothing; otherwise both URI and timestamp must match the running
                // request.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && matchingTimestamp)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast names the running request's URI. cancelSent keeps
                    // onHandleIntent from sending the same broadcast again.
                    sendCancelledBroadcast(fromUri, intent);
                    cancelSent = true;
                    // Stopping the service leads to onDestroy, which sets the same flags.
                    stopSelf();
                } else if (cancelUri.length() > 0) {
                    // A later cancel for the same URI replaces an earlier one's timestamp.
                    queuedCancels.put(cancelUri, cancelTimestamp);
                }
            }
        }
        // Cancel intents are queued as well and end early in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A zero on either side matches. Otherwise the cancel must be no older than the request: a
     * cancel stamped 1000 stops request 900 but not request 1100.
     */
    private static boolean cancels(long cancelTimestamp, long requestTimestamp) {
        return cancelTimestamp == 0 || requestTimestamp == 0 || cancelTimestamp >= requestTimestamp;
    }

    @Override
    public void onDestroy() {
        // Marks a transfer still running on the worker thread as cancelled, so its listener stops
        // reporting and tells DownloadHelper to stop.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String destination, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || destination == null) {
            return null;
        }
        File location = new File(destination);
        // A directory destination gets the file name derived from the URL inside it.
        if (location.isDirectory()) {
            // The name is guessed from the source URL. If none results, the request fails by
            // exception rather than by error broadcast.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            location = new File(location, fileName);
        }
        // An existing file with overwrite off is returned untouched, so onHandleIntent reports it
        // as downloaded with no transfer.
        if (!overwrite && location.exists()) {
            return location;
        }
        // The Wi-Fi lock is held only while the download runs.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // Where acquiring is unsupported, the stack trace is printed and the download
                    // goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            try {
                sendDownloadingBroadcast(fromUri, location.getAbsolutePath(), intent);
                // The listener gets a copy of the request intent for its progress broadcasts, and
                // is stored in the field so that cancels can reach it.
                listener = new ProgressListener(fromUri, new Intent(intent));
                DownloadHelper.download(fromUri, location, acceptHeader, unacceptableMimeTypes, listener);
                // Returned even if the transfer was cancelled; onHandleIntent checks the cancelled
                // flag first.
                return location;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), intent);
            }
        } finally {
            // Runs on every exit path, including a successful return and exceptions.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // The request's extras are copied first, so the FROM_URI and TO_PATH put below replace
            // them; TO_PATH becomes the resolved absolute path.
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel intent may come without extras.
        if (intent != null && intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Passed to DownloadHelper to size progress steps, report progress, and carry the cancel flag
     * into the transfer.
     */
    private final class ProgressListener implements DownloadHelper.Listener {
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand and onDestroy, and read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until DownloadHelper sets it.
            this.totalBytes = totalBytes;
        }

        // report progress every 5% of the total, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // Worked values: a 100 MiB total gives 5242880 bytes, above the floor, so steps are 5
            // MiB; a 10 MiB total gives 524288, so the 2097152-byte floor applies; an unknown
            // total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast; the value returned is the flag
            // itself, and DownloadHelper receives it.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }
    }

    /**
     * PROGRESS_BYTES and TOTAL_BYTES are sent raw, and TOTAL_BYTES may be 0 when the size is
     * unknown.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }
}
