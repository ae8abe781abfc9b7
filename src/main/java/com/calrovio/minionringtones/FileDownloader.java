/*
 * Serves download requests as an IntentService. onStartCommand records cancels on the main thread,
 * while onHandleIntent runs each queued request in turn on the single worker thread. Every outcome
 * goes out as a local broadcast that newBroadcast builds from the request's extras. Cancels reach
 * the worker through cancelTimes, which it checks before each read of the response, so a cancel
 * stops a download at the next buffer. A request counts as cancelled when its TIMESTAMP is at or
 * before the latest cancel time for its uri, so a request sent after the cancel still runs.
 */
package com.calrovio.minionringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast with the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL acts in
 * onStartCommand on the main thread, so it reaches a download already running as well as one
 * still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Sent with FROM_URI and TIMESTAMP; every other intent is handled as a download request.
     */
    public static final String ACTION_CANCEL = "com.calrovio.minionringtones.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.calrovio.minionringtones.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.calrovio.minionringtones.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.calrovio.minionringtones.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.calrovio.minionringtones.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.calrovio.minionringtones.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_TO_PATH = "com.calrovio.minionringtones.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.calrovio.minionringtones.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.calrovio.minionringtones.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calrovio.minionringtones.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.calrovio.minionringtones.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.calrovio.minionringtones.extra.TOTAL_BYTES";
    /** Progress is broadcast at most this often, and once when the last byte is in. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the latest CANCEL by uri; a download requested before it is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which the platform calls before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is given to the IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel lands in cancelTimes
        // while the worker may still be inside a download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel time is now, which cancels every request already
                // sent for that uri; a later cancel for the same uri replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled in onStartCommand.
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A request cancelled while it waited in the queue is reported CANCELLED without opening a
        // connection.
        if (isCancelled(intent)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        // Without OVERWRITE, an existing file counts as the finished download and no request is
        // made.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && toFile.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        // Sent before connecting, so receivers see DOWNLOADING even when the request then fails.
        broadcast(BROADCAST_DOWNLOADING, intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status outside 200 to 299 is an error, for
            // example 404 gives 404 / 100 = 4.
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                broadcastError(intent, getString(R.string.download_error_status, status, connection.getResponseMessage()));
                return;
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            // A missing Content-Type becomes the empty string, which matches only if the list
            // holds an empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_type, mimeType));
                return;
            }
            // getContentLength gives -1 when the length is unknown; it becomes 0 here, so
            // receivers see a total of 0 and the last-byte check below never fires.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send progress.
            long lastProgressTime = 0;
            boolean cancelled = false;
            // The target file is opened, and truncated, only after the status and type checks
            // pass; both streams are closed before the outcome is broadcast.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, and cancelled keeps the result of the
                // last check; the loop also ends at end of stream, when read returns -1.
                for (int n; !(cancelled = isCancelled(intent)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // Example: with chunks arriving 100 ms apart, progress goes out on the first
                    // chunk, then on about every third, and always on the chunk that reaches the
                    // announced length.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } catch (IOException e) {
                // A partial file is removed on any read or write failure, and the exception goes
                // on to the outer handler, which broadcasts it.
                toFile.delete();
                throw e;
            }
            // A cancel during the download removes the partial file too, so a cancelled request
            // leaves no file at TO_PATH.
            if (cancelled) {
                toFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                broadcast(BROADCAST_DOWNLOADED, intent);
            }
        } catch (IOException e) {
            // Covers connect, response and stream failures; the message is the exception's
            // toString.
            broadcastError(intent, e.toString());
        } finally {
            // connection is null only when new URL or openConnection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A request without a TIMESTAMP reads as 0, so any recorded cancel for its uri cancels it.
     * Example: a cancel at 1000 cancels a request stamped 1000 or earlier, but not one stamped
     * 1001.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    /**
     * Every broadcast copies the request's identifying extras, so a receiver can tell from the
     * broadcast alone which request it is about.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The autoplay intent is copied only when the request carries one.
        Parcelable autoPlayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return intent;
    }

    private void broadcast(String action, Intent request) {
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        // The message goes under AudioCacheService's ERROR_MESSAGE key, next to the copied request
        // extras.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
