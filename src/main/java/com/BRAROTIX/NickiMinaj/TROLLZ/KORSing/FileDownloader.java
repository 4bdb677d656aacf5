/*
 * Each start request either queues a download on a single worker thread or cancels one, and
 * pending work is tracked in a concurrent map keyed by source URL. The worker copies the HTTP
 * response into the target file and broadcasts DOWNLOADING, throttled PROGRESS updates, then
 * exactly one of DOWNLOADED, CANCELLED or ERROR. If OVERWRITE is off and the file exists, only
 * ERROR is sent. All broadcasts are built by result(), which copies the request's extras. After
 * every start request and every finished download, stopIfIdle stops the service once the map is
 * empty.
 */
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads files over HTTP, one at a time, each to exactly the path it is given. A request without
 * an action queues a download; the CANCEL action stops a queued or running one at once. Every event
 * goes out as a local broadcast carrying all extras of the request.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.extra.";
    private static final String BROADCAST = "com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.broadcast.";
    /** Least time between two PROGRESS broadcasts; each one updates the notification. */
    private static final long PROGRESS_INTERVAL = 500;

    /** A queued or running download. */
    private static final class Download {
        /**
         * Compared with a cancel's TIMESTAMP extra; a request without one counts as 0.
         */
        final long timestamp;
        volatile boolean cancelled;
        /**
         * Set right after the entry is put in the map, within the same onStartCommand call.
         * Cancels also arrive through onStartCommand on the main thread, so they always find it
         * set.
         */
        Future<?> future;

        Download(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * A second request for the same URL replaces the entry. The older task's final two-argument
     * remove then leaves the newer entry in place.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private ExecutorService executor;
    /**
     * Volatile because stopIfIdle also reads it on the worker thread.
     */
    private volatile int lastStartId;

    @Override public void onCreate() {
        super.onCreate();
        // A single thread means downloads run one after another, in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUrl = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if ("com.BRAROTIX.NickiMinaj.TROLLZ.KORSing.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel older than the download it names is ignored.
            Download download = downloads.get(fromUrl);
            // Example: for a download queued with timestamp 200, a cancel carrying 150 is ignored,
            // while one carrying 200 or more applies.
            if (download != null && download.timestamp <= timestamp) {
                download.cancelled = true;
                // Not started yet: drop it now. A running download stops at its next read.
                if (download.future.cancel(false)) {
                    downloads.remove(fromUrl);
                    send(intent, "CANCELLED");
                }
            }
        } else {
            final Download download = new Download(timestamp);
            downloads.put(fromUrl, download);
            download.future = executor.submit(new Runnable() {
                @Override public void run() {
                    download(intent, download);
                }
            });
        }
        lastStartId = startId;
        // After a cancel that dropped the last queued download, this stops the service.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Queued downloads are dropped and the running one is interrupted.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    //Runs on the worker thread
    private void download(Intent request, Download download) {
        String fromUrl = request.getStringExtra(EXTRA + "FROM_URI");
        File toFile = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // With OVERWRITE absent, an existing file is kept and only ERROR is broadcast.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && toFile.exists()) {
            sendError(request, getString(R.string.download_error_file_exists, toFile.getName()));
        } else {
            send(request, "DOWNLOADING");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUrl).openConnection();
                // Connecting may take up to 15 s, and each read may wait 30 s for data before an
                // IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String acceptHeader = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_error_http, responseCode));
                }
                // An error or login page must not be stored as audio
                String contentType = connection.getContentType();
                ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptableTypes != null) {
                    for (String type : unacceptableTypes) {
                        // Each listed type is a prefix of the lowercased header, so "text/html;
                        // charset=UTF-8" matches "text/html". List entries must therefore be
                        // lowercase to match at all.
                        if (contentType.toLowerCase(Locale.ROOT).startsWith(type)) {
                            throw new IOException(getString(R.string.download_error_content_type, contentType));
                        }
                    }
                }
                // This is -1 when the server sends no length; the completeness check below then
                // never fails.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                // Starting at 0 makes the first chunk always send PROGRESS.
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(toFile);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect once the
                    // current read returns.
                    while (!download.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        // Example: with chunks arriving every 100 ms, about every fifth chunk
                        // sends PROGRESS.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                            lastProgressTime = now;
                            Intent progressIntent = result(request, "PROGRESS");
                            progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                            progressIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (download.cancelled) {
                    toFile.delete();
                    send(request, "CANCELLED");
                } else if (totalBytes >= 0 && progressBytes < totalBytes) {
                    // The connection ended before the length the server announced
                    throw new IOException(getString(R.string.download_error_incomplete, progressBytes, totalBytes));
                } else {
                    send(request, "DOWNLOADED");
                }
            } catch (IOException e) {
                // Every failure, including the HTTP, content-type and length checks above, deletes
                // the file at the target path.
                toFile.delete();
                sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        downloads.remove(fromUrl, download);
        stopIfIdle();
    }

    private void stopIfIdle() {
        // A start that comes in later has a newer id, so this does not stop the service under it.
        if (downloads.isEmpty()) {
            // stopSelf with an id stops the service only if no start request has arrived after
            // that id.
            stopSelf(lastStartId);
        }
    }

    private Intent result(Intent request, String event) {
        Intent resultIntent = new Intent(BROADCAST + event);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get every extra of the request, such as FROM_URI and TO_PATH, so they can tell
        // which download an event is about.
        resultIntent.putExtras(request);
        return resultIntent;
    }

    private void send(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, event));
    }

    private void sendError(Intent request, String errorMessage) {
        Intent errorIntent = result(request, "ERROR");
        errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
