/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named file through
 * load and, unless the service was destroyed meanwhile, hands the map to AudioCacheService so
 * other services can find it by file name. The outcome always goes out as a local broadcast, so
 * the sender learns the result even on failure. The merge-and-delete flag is only passed through,
 * since this class never acts on it.
 */
package com.calrovio.minionringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by EXTRA_FILENAME and registers the map under that name
 * (AudioCacheService.putCache). It answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * broadcast carrying the name and EXTRA_MERGE_AND_DELETE as it was sent.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.calrovio.minionringtones.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.calrovio.minionringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.calrovio.minionringtones.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.calrovio.minionringtones.AudioCacheLoader.broadcast.ERROR";

    /** Set on the main thread when the service is stopped; a map read by then is not registered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when the file is missing. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // try-with-resources closes the stream even when parsing throws; a missing file makes
        // openFileInput throw FileNotFoundException before any read.
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = load(this, fileName);
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass of it. That keeps a missing file apart from an unreadable one, which read
            // reports as an IOException.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
