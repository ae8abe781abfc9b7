/*
 * Used when a download belongs to a map other than the one in use. It finds that map in
 * AudioCacheService's registry or loads it from disk, marks the track downloaded in three steps
 * (file name, downloaded flag, then state) and writes the map back with AudioCacheSaver.save.
 * Requests run one at a time on the worker thread, so two updates to the same file do not
 * interleave within this service.
 */
package com.calrovio.minionringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is read from its file when it is
 * not registered, and the map is saved. The SAVED, CANCELLED or ERROR broadcast carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It runs in the foreground while it
 * works.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.calrovio.minionringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.calrovio.minionringtones.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.calrovio.minionringtones.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.calrovio.minionringtones.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_PATH = "com.calrovio.minionringtones.extra.PATH";

    /** Set on the main thread when the service is stopped; an update not yet made is dropped. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action is ignored, with no broadcast and no foreground notification.
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newNotification(this));
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A cache file that does not exist yet starts as an empty map, and the
                        // save below then creates the file.
                        map = new AudioCacheMap(null);
                    }
                    // Once the map is registered, later updates and saves for the same file reuse
                    // this instance instead of reading the disk again.
                    AudioCacheService.putCache(fileName, map);
                }
                // Every map keeps its files in the same directory, so the name is all it records.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // setStatus notifies the map's statusListener if one is set; a map just loaded or
                // created here has none.
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets the receiver act on the same key, path and
        // autoplay data that it sent.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
