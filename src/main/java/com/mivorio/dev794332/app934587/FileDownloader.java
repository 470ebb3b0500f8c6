/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI, target path and options
 * from the request. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to Downloader with a ProgressReporter. The outcome becomes a DOWNLOADED, CANCELLED or
 * ERROR broadcast. Cancel requests are handled in onStartCommand on the main thread, which shares
 * the cancelled flag, the current URI and timestamp, and the active reporter with the worker.
 */
package com.mivorio.dev794332.app934587;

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

/**
 * Download a binary file
 */
public class FileDownloader extends IntentService {

    /**
     * Passes Downloader progress on as PROGRESS broadcasts for one request; the service sets its
     * cancelled flag, which stops further progress broadcasts and is reported back through
     * onProgress.
     */
    private final class ProgressReporter implements Downloader.ProgressCallback {

        private String fromUri;
        private Intent intent;
        /**
         * Zero until setTotalBytes is called, and a PROGRESS broadcast sends whatever value it
         * holds at that moment.
         */
        private long totalBytes;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            // The flag is returned whether or not a broadcast was sent, so the caller sees a
            // cancel on its next progress call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressStep() {
            // Larger of 5% of the total and 2 MiB: 100,000,000 bytes gives 5,000,000, while a
            // 10,000,000-byte or still unknown (0) total gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
        }
    }

    /**
     * Reporter of the current download, created in downloadFile on the worker thread and flagged
     * from onStartCommand and onDestroy; null until the first download starts.
     */
    ProgressReporter listener;

    /**
     * Volatile because each is written on one thread and read on the other: cancelled by
     * onStartCommand and onDestroy on the main thread, fromUri and timestamp by onHandleIntent on
     * the worker.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also flags the running download, so its reporter stops sending
        // progress and, if the download returns, onHandleIntent ends with CANCELLED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(apiAction_Cancel)) {

                    String extraFromUri = intent.getStringExtra(apiExtra_FromUri);

                    long timestampExtra = intent.getLongExtra(apiExtra_TimeStamp, 0);
                    // Stale cancels are ignored: with a running timestamp of 500, a cancel stamped
                    // 400 does not match and one stamped 600 does; if either stamp is 0 the check
                    // passes.
                    boolean timestampMatch = !(timestampExtra != 0 && timestamp != 0) || timestampExtra >= timestamp;

                    // A cancel with no URI extra stops whatever is running; otherwise the URI must
                    // equal the current download's and the timestamp check must pass.
                    if (extraFromUri == null ||
                            (extraFromUri.length() > 0 && extraFromUri.equals(fromUri) && timestampMatch)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // CANCELLED is broadcast once, by onHandleIntent, when the download stops.
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel, queued here too by super.onStartCommand, was handled in onStartCommand.
        if (apiAction_Cancel.equals(intent.getAction()))
            return;

        // Stored in fields so onStartCommand can compare later cancel requests against the running
        // download.
        fromUri = intent.getStringExtra(apiExtra_FromUri);
        timestamp = intent.getLongExtra(apiExtra_TimeStamp, 0);

        final String toPath = intent.getStringExtra(apiExtra_ToPath);
        final String acceptHeader = intent.getStringExtra(apiExtra_AcceptHeader);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(apiExtra_UnacceptableMimeTypes);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(apiExtra_Overwrite, true);

        if (fromUri == null || toPath == null) {
            // With a missing URI or path nothing is downloaded and only an ERROR broadcast is
            // sent.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel check comes first, so a download that returned a file after a cancel
            // still reports CANCELLED; a null file means an ERROR was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri != null && toPath != null) {

            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URI, e.g. a URI ending in
            // report.pdf with target directory Download gives Download/report.pdf.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }

            // With overwrite off and the file already present, the existing file is returned
            // unchanged, so the request ends with DOWNLOADED and no DOWNLOADING or PROGRESS.
            if (overwrite || !toFile.exists()) {

                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);

                    // The progress reporter gets its own copy of the request intent, and a cancel
                    // that came before it.
                    listener = new ProgressReporter(fromUri, new Intent(intent));
                    listener.cancelled = cancelled;

                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

                    // Returned even if the transfer was cancelled; onHandleIntent chooses between
                    // CANCELLED and DOWNLOADED.
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure the error message is broadcast and null is returned, so no
                    // DOWNLOADED follows.
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // isHeld guards the release, since acquire may have failed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return toFile;
            }
        }

        return null;
    }

    //region Broadcasts

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent msg = new Intent();
        msg.setAction(apiBroadcast_Cancelled);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Request extras go in first so the URI put after them overrides any caller value;
            // receivers get all other request extras back, here and in each broadcast helper.
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra(apiExtra_FromUri, fromUri);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent msg = new Intent();
        msg.setAction(apiBroadcast_Downloading);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra(apiExtra_FromUri, fromUri);
        msg.putExtra(apiExtra_ToPath, toPath);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent msg = new Intent();
        msg.setAction(apiBroadcast_Progress);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra(apiExtra_FromUri, fromUri);
        msg.putExtra(apiExtra_ProgressBytes, progressBytes);
        msg.putExtra(apiExtra_TotalBytes, totalBytes);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent msg = new Intent();
        msg.setAction(apiBroadcast_Downloaded);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra(apiExtra_FromUri, fromUri);
        msg.putExtra(apiExtra_ToPath, toPath);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent msg = new Intent();
        msg.setAction(apiBroadcast_Error);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            msg.putExtras(intent.getExtras());
        }
        msg.putExtra(apiExtra_FromUri, fromUri);
        msg.putExtra(apiExtra_ErrorMessage, errorMessage);
        broadcastManager.sendBroadcast(msg);
    }

    //endregion

    //region API constants

    // Package and Service name prefix
    private static final String servicePrefix = "com.mivorio.dev794332.app934587";

    private static final String FileDownloadIntentServicePrefix = servicePrefix + ".FileDownloader";

    /**
     * Only this action is treated as a cancel; any other intent is taken as a download request.
     */
    private static final String apiAction_Cancel = FileDownloadIntentServicePrefix + ".action.CANCEL";

    private static final String apiBroadcast_Cancelled = FileDownloadIntentServicePrefix + ".broadcast.CANCELLED";
    private static final String apiBroadcast_Downloaded = FileDownloadIntentServicePrefix + ".broadcast.DOWNLOADED";
    private static final String apiBroadcast_Downloading = FileDownloadIntentServicePrefix + ".broadcast.DOWNLOADING";
    private static final String apiBroadcast_Progress = FileDownloadIntentServicePrefix + ".broadcast.PROGRESS";
    private static final String apiBroadcast_Error = FileDownloadIntentServicePrefix + ".broadcast.ERROR";

    // Extras
    private static final String apiExtra_FromUri = servicePrefix + ".extra.FROM_URI";
    private static final String apiExtra_ToPath = servicePrefix + ".extra.TO_PATH";
    private static final String apiExtra_Overwrite = servicePrefix + ".extra.OVERWRITE";
    private static final String apiExtra_ErrorMessage = servicePrefix + ".extra.ERROR_MESSAGE";
    private static final String apiExtra_AcceptHeader = servicePrefix + ".extra.ACCEPT_HEADER";
    private static final String apiExtra_ProgressBytes = servicePrefix + ".extra.PROGRESS_BYTES";
    private static final String apiExtra_TotalBytes = servicePrefix + ".extra.TOTAL_BYTES";
    private static final String apiExtra_UnacceptableMimeTypes = servicePrefix + ".extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Long stamp compared in onStartCommand so a cancel older than the running request is ignored;
     * 0 counts as unstamped.
     */
    private static final String apiExtra_TimeStamp = servicePrefix + ".extra.TIMESTAMP";

    //endregion

}
