/*
 * Runs each download request (an intent with a source URL and a target path) as a Download on a
 * single worker thread, so requests run one after another in arrival order. Data is written to
 * path + ".part" and renamed to the path only after the whole body has been read. Every outcome is
 * broadcast locally with the source URL and audio cache filename so receivers can match it to
 * their request. A CANCEL intent marks the matching downloads, whether queued or running. The
 * downloads list changes only on the main thread, and the service stops itself once the list is
 * empty.
 */
package com.obtato.bhs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL per request to a file, one request at a time on a worker thread, and reports
 * by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {

    static final String ACTION_CANCEL = "com.obtato.bhs.FileDownloader.action.CANCEL";
    static final String DOWNLOADING = "com.obtato.bhs.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS = "com.obtato.bhs.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED = "com.obtato.bhs.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED = "com.obtato.bhs.FileDownloader.broadcast.CANCELLED";
    static final String ERROR = "com.obtato.bhs.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.obtato.bhs.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.obtato.bhs.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.obtato.bhs.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obtato.bhs.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obtato.bhs.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_PROGRESS_BYTES = "com.obtato.bhs.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obtato.bhs.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.obtato.bhs.extra.ERROR_MESSAGE";
    /**
     * Progress goes out at most every 500 ms, plus once more when the byte count reaches a known
     * total.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Queued and running downloads; touched on the main thread only. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * Most recent start id, so that stopSelf with it ends the service.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A cancel matches on both the URI and the cache filename; TextUtils.equals treats two
        // nulls as equal.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            for (Download d : downloads) {
                if (d.uri.equals(intent.getStringExtra(EXTRA_FROM_URI)) && TextUtils.equals(
                        d.request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME),
                        intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME)))
                    d.cancel();
            }
            // With nothing queued, a cancel ends the service at once.
            if (downloads.isEmpty())
                stopSelf(startId);
        } else {
            // Any intent that is not a cancel is taken as a download request.
            Download d = new Download(intent);
            downloads.add(d);
            worker.execute(d);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private class Download implements Runnable {
        final Intent request;
        final String uri;
        /**
         * Set by cancel on the main thread and read on the worker thread.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            uri = request.getStringExtra(EXTRA_FROM_URI);
        }

        /** Takes effect before the download starts or at its next block of data. */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            String path = request.getStringExtra(EXTRA_TO_PATH);
            File part = new File(path + ".part");
            Intent result;
            HttpURLConnection connection = null;
            try {
                // Cancelled while still queued: ends as CANCELLED without connecting.
                if (cancelled)
                    throw new IOException("cancelled");
                send(answer(DOWNLOADING).putExtra(EXTRA_TO_PATH, path));
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Only 200 is accepted; a 404, for example, ends as ERROR with "HTTP 404 Not
                // Found".
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null) {
                    // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is looked up
                    // in the refused list.
                    type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (refused.contains(type))
                        throw new IOException("Unacceptable content type " + type);
                }
                // An unknown length (-1) becomes 0, so done never equals total and only the timed
                // progress broadcasts go out.
                long total = Math.max(connection.getContentLengthLong(), 0);
                long done = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel flag is checked after each read, so a cancel stops at the next
                    // block of data, and the block just read is not written.
                    while ((n = in.read(buffer)) > 0 && !cancelled) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS || done == total) {
                            lastProgress = now;
                            send(answer(PROGRESS).putExtra(EXTRA_TO_PATH, path)
                                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
                // A cancel during the loop goes through the IOException path, which deletes the
                // part file and reports CANCELLED.
                if (cancelled)
                    throw new IOException("cancelled");
                if (!part.renameTo(new File(path)))
                    throw new IOException("Unable to write " + path);
                // DOWNLOADED carries every extra of the request, the target path included.
                result = answer(DOWNLOADED).putExtras(request);
            } catch (IOException e) {
                // The part file is deleted on every failure. The cancelled flag decides between
                // CANCELLED and ERROR, whatever the exception was.
                part.delete();
                if (cancelled) {
                    result = answer(CANCELLED);
                } else {
                    String message = e.getMessage();
                    // Falls back to the exception's toString when it has no message.
                    result = answer(ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                            message != null && message.length() > 0 ? message : e.toString());
                }
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            send(result);
            // Posted because the downloads list is only changed on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(Download.this);
                    if (downloads.isEmpty())
                        stopSelf(lastStartId);
                }
            });
        }

        /**
         * Every reply carries the URI and cache filename that receivers and cancels use to match
         * requests.
         */
        private Intent answer(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
