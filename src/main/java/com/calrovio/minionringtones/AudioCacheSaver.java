/*
 * Saves a map that AudioCacheService already holds in memory: the request only names the file, and
 * the map is looked up by that name on the worker thread. Requests are handled in order on the
 * IntentService thread, and each one runs in the foreground until it ends with a local broadcast.
 * AudioCacheUpdater reuses the static save and newNotification, so both services write maps the
 * same way.
 */
package com.calrovio.minionringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name and
 * answers with a SAVED, CANCELLED or ERROR broadcast carrying the name. It is started as a
 * foreground service and stays in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.calrovio.minionringtones.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.calrovio.minionringtones.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.calrovio.minionringtones.AudioCacheSaver.broadcast.ERROR";

    /** Set on the main thread when the service is stopped; a save not yet written is dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes map to a temporary file beside fileName and then renames it, so a failed write leaves
     * the previous file whole.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The temporary file sits in the same private directory, so renameTo moves the file within
        // one file system.
        File temp = context.getFileStreamPath(fileName + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.write(out);
        }
        // When the rename fails, the temporary file is removed so it does not linger, and the
        // caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static Notification newNotification(Context context) {
        // Uses the audio_cache notification channel, which must exist on Android versions that
        // require channels before the notification can show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_saver_notification, newNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no registered map skips the save and is reported as ERROR, the value action
        // starts with.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action = BROADCAST_ERROR;
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                save(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // true also removes the notification once the result has been broadcast.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
