/*
 * Keeps one current AudioCacheMap, which maps source URIs to cached audio items, and drives helper
 * services by intent: AudioCacheLoader reads a named cache file, AudioCacheSaver writes one,
 * FileDownloader fetches audio, and AudioCacheUpdater records a finished download in a cache file
 * that is not current. The helpers report back through local broadcasts to four inner receivers,
 * which onCreate registers and onDestroy removes. Those receivers update the map, the set of
 * pending downloads and a running download counter, then re-broadcast BROADCAST_* intents to the
 * app. The static cachesByKey registry hands maps between these services by cache file name. The
 * service stays in the foreground while downloads run and saves when the count returns to zero and
 * on destroy.
 */
package com.calrovio.minionringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Action strings matched in onStartCommand; clients start the service with one of these and
     * the extras below.
     */
    public static final String ACTION_DELETE = "com.calrovio.minionringtones.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.calrovio.minionringtones.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.calrovio.minionringtones.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.calrovio.minionringtones.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.calrovio.minionringtones.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_START = "com.calrovio.minionringtones.AudioCache.action.START";
    /**
     * Actions broadcast through the local broadcast manager, always with CATEGORY_DEFAULT, so app
     * receivers must add that category to their filters.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.calrovio.minionringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.calrovio.minionringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.calrovio.minionringtones.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.calrovio.minionringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.calrovio.minionringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.calrovio.minionringtones.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.calrovio.minionringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.calrovio.minionringtones.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.calrovio.minionringtones.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * EXTRA_AUTOPLAY rides along in the downloader intent and comes back in its result broadcasts;
     * EXTRA_AUTOPLAY_INTENT holds the PendingIntent sent once the download has been recorded.
     */
    public static final String EXTRA_AUTOPLAY = "com.calrovio.minionringtones.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.calrovio.minionringtones.extra.AUTOPLAY_INTENT";

    /**
     * Extra keys shared by this service's broadcasts and the intents it exchanges with the helper
     * services; EXTRA_STATUS carries a CacheItem.State name, and EXTRA_KEY carries the source URI
     * in updater intents.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.calrovio.minionringtones.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.calrovio.minionringtones.extra.FILENAME";
    public static final String EXTRA_FILE = "com.calrovio.minionringtones.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.calrovio.minionringtones.extra.FROM_URI";
    public static final String EXTRA_KEY = "com.calrovio.minionringtones.extra.KEY";
    public static final String EXTRA_MERGE_AND_DELETE = "com.calrovio.minionringtones.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.calrovio.minionringtones.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.calrovio.minionringtones.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.calrovio.minionringtones.extra.STATUS";
    /**
     * markNotFound stores boolean true under PREF_NOTFOUND_PREFIX plus the cache file name in this
     * private preferences file, and isNotFound reads it back.
     */
    private static final String PREF_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Static, so it outlives service instances; it stays null until the first putCache, and
     * getCache copes with that.
     */
    private static Map<String, AudioCacheMap> cachesByKey;
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Name of the cache file that cacheMap belongs to, empty until selectFile runs. It is the
     * default name for save and load actions, and download intents are tagged with it so
     * FileDownloaderReceiver can tell whether a result belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Counts downloaders started by download(); each finished, cancelled or failed result for a
     * pending URI lowers it, clamped at 0, and reaching 0 triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so progress updates keep changing one notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the file the loader is reading; while set, loadFile ignores repeat requests for the
     * same name, and loader results for any other name are ignored. onCreate and onDestroy reset
     * it to empty.
     */
    private String loaderFileName;
    // Time of the last change to the current cache.
    private long lastUpdateTime;
    /**
     * Each receiver field is null until onCreate registers it and is set back to null in onDestroy
     * after unregistering, so a receiver is never registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    // Time of the last successful save of the current cache.
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the saver is writing; saveCache skips a request for this name, and only
     * saver results for this name are acted on.
     */
    private String savingFileName;
    // Time the save in flight was requested.
    private long savingStartTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs with a downloader in flight; download() returns early for these, so a second request
     * for the same URI starts no second downloader. It is set back to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * A load put off until the running save reports back; each saver result starts it and then
     * clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Attached to every map this service makes current; it turns a map's delete result into
     * BROADCAST_DELETED, or into BROADCAST_ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastError(key,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built when the instance is created, before onCreate, without a status listener; onCreate
     * attaches the status broadcaster to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);
    /**
     * Attached to the current map so that each of its status changes is both stamped for save
     * tracking and announced to the app.
     */
    private AudioCacheController.StatusListener cacheStatusBroadcaster = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            // hasPendingChanges compares this stamp with lastSaveTime; without it, no status
            // change would ever make saveCurrentCache write.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null; a null
     * or empty name does nothing, and the registry is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if (cachesByKey != null) {
                if (cacheMap != null) {
                    cachesByKey.put(fileName, cacheMap);
                } else {
                    cachesByKey.remove(fileName);
                }

            }
        }
    }

    /**
     * True only once markNotFound has recorded this name; an empty name returns false without
     * touching preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs != null && prefs.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
    }

    /**
     * Writes the current map only when something changed after the last confirmed save, so an idle
     * service starts no saver on teardown or when downloads finish.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    /**
     * Registers the map under fileName before starting the saver, whose intent carries only that
     * name. A request for the file already being saved is dropped. savingStartTime is taken here
     * and becomes lastSaveTime once the saver confirms.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            // startForegroundService is used so the saver may be started while the app is in the
            // background on newer platform versions.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when none is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cachesByKey != null) {
            return cachesByKey.get(fileName);
        }
        return null;
    }

    /**
     * Persists the flag with apply(), which writes asynchronously; a null or empty name, or a
     * missing preferences object or editor, makes it do nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) {
            return;
        }
        e.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
        e.apply();
    }

    /**
     * Generic error broadcast with an empty EXTRA_FILE and no message, used when a load, save or
     * download fails without a specific text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast naming the affected key or file along with a readable message.
     */
    final void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName; saveCache
     * then also registers the current map under that name.
     */
    final void requestSave(String fileName) {
        saveCache(fileName, cacheMap);
    }

    /**
     * Like the other delegates below, this does nothing once onDestroy has cleared cacheMap.
     */
    public final void setValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Tells the app where the file fetched from fromUri was stored.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.calrovio.minionringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under fileName, a new empty map becomes current, is registered and is
     * sent off to the loader; when the loader reports LOADED for this still-current name, the
     * receiver calls this again with merge true. With a registered map, that map takes this
     * service's listeners, absorbs the current map's contents when merge is set and it is a
     * different object, and becomes current.
     */
    final void selectFile(String fileName, boolean merge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.statusListener = cacheStatusBroadcaster;
            putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusBroadcaster;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after the map switch; loader results are accepted only for the name stored
        // here.
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI already has a downloader running, when it is already cached and
     * its file still exists, or when a new downloader was started; returns false with no map, an
     * empty URI or unavailable storage. overwrite only decides whether the cached check is made.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Example: an item marked downloaded whose file has been removed from storage fails
            // the exists() check and falls through to a new download into a newly named file.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // A cache hit is set to READY and announced with ALREADY_IN_CACHE and its
                    // path, without touching the download counter.
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    Intent in = new Intent();
                    in.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    in.putExtra("com.calrovio.minionringtones.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(in);
                    return true;
                }
            }
            if (StorageState.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                // The cache directory is created before the target is named so the downloader can
                // write there; the boolean result is ignored because the directory may already
                // exist.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new file name is stored in the map before the intent is built, so getPath
                // below returns the download target.
                String fileName = cacheMap.newFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                Intent in = new Intent(this, FileDownloader.class);
                in.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                in.putExtra("com.calrovio.minionringtones.extra.TO_PATH", cacheMap.getPath(fromUri));
                in.putExtra("com.calrovio.minionringtones.extra.ACCEPT_HEADER", "audio/*");
                in.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                // Tagging with the current cache file name lets FileDownloaderReceiver decide
                // later whether the result updates this map or must go to AudioCacheUpdater.
                in.putExtra("com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                in.putExtra("com.calrovio.minionringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    in.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was.
                in.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                // Along with the audio Accept header, text/html is listed as unacceptable for the
                // downloader.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                in.putStringArrayListExtra("com.calrovio.minionringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The foreground notification is posted only for a request that starts a
                // downloader, and it stays up until the count below drops back to 0.
                activeDownloads++;
                // Every started download calls startForeground with the same notification id, so
                // several downloads share one notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(in);
                // Marked pending after the downloader starts; later requests for this URI return
                // early until a result removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the loader for fileName unless that name is already loading, records it in
     * loaderFileName, and drops a deferred load for the same name since it is now under way.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loaderFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Tells the app the cached file for fromUri at toPath is gone.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.calrovio.minionringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks whether the item has a file on disk; does nothing without a current map.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true for an item marked downloaded when storage is available, false otherwise. When
     * the file exists it is deleted on a FileDeleteTask and the result handled in the callback;
     * when it is already gone, the item is reset at once with no broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageState.isAvailable()
                && cacheMap.isDownloaded(fromUri)) {
            // A missing or empty path leaves the item unchanged, yet the method still returns
            // true.
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is held here, since onDestroy may clear the field before the
                    // deletion ends.
                    final AudioCacheMap map = cacheMap;
                    // On success the item is marked not downloaded, set back to READY and
                    // announced; on failure an error with the path is broadcast and the item keeps
                    // its downloaded flag.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.State.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastError(fromUri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already absent, so only the flags are reset, synchronously and
                // without a broadcast.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.State.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Without a current map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /** The path of a cache file name in the map's directory. */
    public final String getCachePath(String fileName) {
        return new File(cacheMap != null ? cacheMap.getDirectory() : "", fileName).getPath();
    }

    /**
     * Returns an empty string rather than null when there is no current map.
     */
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Announces that a cache file's contents are now part of the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a load or save for fileName was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent's action: save and load fall back to currentFileName when the extra
     * is missing or empty, and download and delete forward their extras. START_NOT_STICKY means
     * the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                // The intent does not have a filename; use the current file name.
                fileName = currentFileName;
            }
            // onlyIfChanged is checked against the current map's stamps even when fileName names
            // another file.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged && !hasPendingChanges()) {
                // Nothing to be done.
            } else {
                // If both the extra and currentFileName are empty, saveCache ignores the empty
                // name and nothing is started.
                requestSave(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                // The intent does not have a filename; use the current file name.
                fileName = currentFileName;
            }
            // An empty name here reaches loadFile, which ignores it.
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A missing autoplay intent arrives as null and download() then leaves it out of the
            // downloader intent.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped; outcomes reach the app only as DELETED or ERROR
            // broadcasts, or silently when the file was already gone.
            deleteFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder holding this service, giving in-process clients
        // direct calls to it.
        return new LocalBinder<>(this);
    }

    /**
     * Creates the low-importance "audio_cache" channel on Android O and later, which
     * getNotificationBuilder uses, then makes sure a usable current map exists, hooks the status
     * broadcaster to it, and registers the loader, saver, updater and downloader receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            final String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            // Hidden on the lock screen, no badge, no lights and no vibration, so download
            // progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null or the shared EMPTY map is replaced with a new one before the status broadcaster
        // is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        cacheMap.statusListener = cacheStatusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrovio.minionringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calrovio.minionringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calrovio.minionringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calrovio.minionringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calrovio.minionringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrovio.minionringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calrovio.minionringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calrovio.minionringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight save name when registering means no earlier request
                // blocks saveCache.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrovio.minionringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calrovio.minionringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calrovio.minionringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calrovio.minionringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears the in-flight load name so loadFile accepts any name.
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrovio.minionringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calrovio.minionringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calrovio.minionringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no helper result can reach this instance while
        // it is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset before saveCurrentCache below, so a save still marked in flight cannot block
            // the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, since saveCache needs the map; the saver then runs
        // on its own and its result is no longer received here.
        saveCurrentCache();
        if (cacheMap != null) {
            // Listeners are detached because the map stays reachable through cachesByKey and must
            // not call back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            cacheMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    private boolean hasPendingChanges() {
        // Both stamps are wall-clock milliseconds. Any status change stamps lastUpdateTime, but
        // lastSaveTime moves only when the saver confirms, to the time of the request. Example: a
        // change at 1000 and a save requested at 1200 give false once confirmed; another change at
        // 1500 gives true again.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once with the same channel id that onCreate creates; it is ongoing, shows no time and
     * alerts only once, while each use sets its own text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        final String channelId = "audio_cache";
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Handles loader results. A merge-and-delete load folds another cache file into the current
     * map, deletes that file and forgets it; a plain load is accepted only for the current file
     * name. Cancel and error results matter only for the name in loaderFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calrovio.minionringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge-and-delete load of the current file itself, or of a name with no
                        // registered map, changes nothing and sends no broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                map.deleteListener = cacheDeleteListener;
                                map.statusListener = cacheStatusBroadcaster;
                                if (map != cacheMap && cacheMap != null) {
                                    // Merge the current cache into the loaded one, which becomes current.
                                    map.merge(cacheMap);
                                }
                                // The loaded map becomes current but keeps currentFileName, so
                                // later saves write the merged contents to the current file.
                                cacheMap = map;
                                putCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged-away cache file is deleted in
                                // the background.
                                final File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // The result is not used.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Recorded as not found so isNotFound reports true for this name
                                // from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    // Dropped from the registry so no later lookup returns the map
                                    // that is now current under another name.
                                    if (cachesByKey != null)
                                        cachesByKey.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The new stamp makes hasPendingChanges true, so the merged contents
                            // are written by the next saveCurrentCache.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // merge true folds changes made to the current map during the load into
                        // the registered map before it becomes current.
                        selectFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared so a later loadFile for the same name is no longer treated as a
                        // repeat.
                        loaderFileName = "";
                    }
                }
            } else if ("com.calrovio.minionringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null) {
                    // A cancellation for any name other than the one being loaded is ignored.
                    if (fileName.equals(loaderFileName)) {
                        broadcastCancelled(fileName);
                        loaderFileName = "";
                    }
                }
            } else if ("com.calrovio.minionringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // In merge-and-delete mode a missing file is only recorded as not found; otherwise
                // the app gets a generic error for the load in progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            } else if ("com.calrovio.minionringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors during merge-and-delete loads are not reported to the app.
                if (!mergeAndDelete && fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results, acting only on the name in savingFileName. Each outcome clears that
     * name and then starts any load put off until the save was done.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calrovio.minionringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save is stamped, once confirmed, with the time it was requested, so a
                    // change made while it was in flight still counts as pending.
                    AudioCacheService.this.lastSaveTime = savingStartTime;
                    Intent in = new Intent();
                    in.setAction(AudioCacheService.BROADCAST_SAVED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(in);
                    savingFileName = "";
                    // The deferred load starts only after this result, so the loader does not
                    // begin while the saver is working.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.calrovio.minionringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.calrovio.minionringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
     * current one; it sends the autoplay intent and settles the pending set and download counter
     * that download() raised.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calrovio.minionringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.calrovio.minionringtones.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, since the download itself
                                // has already succeeded.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Example: two downloads running gives a count of 2; the first result here
                    // brings it to 1 and the notification stays, the second brings it to 0, which
                    // saves the current map and removes the notification with
                    // stopForeground(true).
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A URI that is not pending is still announced, but the counter is left
                        // alone.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.calrovio.minionringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.calrovio.minionringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result changes the current map when its
     * AUDIO_CACHE_FILENAME tag names the current file or the map already holds the URI; finished
     * downloads for any other cache file are passed on to AudioCacheUpdater. Each action is
     * checked in its own if, but only one can match.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, as well as for other cache files.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.calrovio.minionringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Each per-action branch below calls methods on cacheMap directly, with no
                    // null check.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.calrovio.minionringtones.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        // Added again in case this download is not yet in the set; the set ignores
                        // duplicates, so the count is unaffected.
                        addPendingDownload(fromUri);
                        Intent in = new Intent();
                        in.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                        in.putExtra("com.calrovio.minionringtones.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(in);
                    }
                }
            }
            if ("com.calrovio.minionringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Either condition lets the download be recorded in the current map, even when
                    // it was started for another cache file.
                    boolean doUpdate = (isCurrentFile || cacheMap.contains(fromUri));
                    if (doUpdate) {
                        String toPath = intent.getStringExtra("com.calrovio.minionringtones.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        // For another cache file the updater receiver autoplays and broadcasts
                        // once the updater has recorded the download there.
                        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        // Only a current-file download autoplays here.
                        if (autoPlay && isCurrentFile) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Taken before the URI leaves the set below; a current-file result always
                        // lowers the counter, even if its URI was not in the set.
                        boolean isPending = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Only a current-file download is announced here; for other files the
                        // updater receiver announces it.
                        if (isCurrentFile)
                            broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map was updated above, so another cache file
                    // is always told about its download.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        final String filename = intent.getStringExtra("com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME");
                        final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                        final String path = intent.getStringExtra("com.calrovio.minionringtones.extra.TO_PATH");
                        // All three values must be non-empty, otherwise no update is sent.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // The updater gets every extra of the downloader's broadcast,
                            // including the autoplay flags, and then the file name, key and path
                            // under the names it reads.
                            Intent downloadDone = new Intent("com.calrovio.minionringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                downloadDone.putExtras(intent.getExtras());
                            }
                            downloadDone.putExtra("com.calrovio.minionringtones.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadDone.putExtra(AudioCacheService.EXTRA_KEY, key);
                            downloadDone.putExtra("com.calrovio.minionringtones.extra.PATH", path);
                            // Started as a foreground service so it may start while the app is in
                            // the background on newer platform versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadDone);
                        }
                    }
                }
            }
            // Updates the download notification with the target file's name and byte progress.
            if ("com.calrovio.minionringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.calrovio.minionringtones.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.calrovio.minionringtones.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.calrovio.minionringtones.extra.TO_PATH");
                        // A null path gives -1 and an empty path 0; both leave the indicator
                        // empty.
                        int pathLen = (toPath == null ? -1 : toPath.length());
                        String fileIndicator = "";
                        if (pathLen > 0) {
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0)
                                ix = toPath.lastIndexOf('\\');
                            // Example: "/sdcard/cache/abc123.mp3" shows "abc123.mp3"; a path with
                            // no separator is shown whole.
                            fileIndicator = (ix >= 0 ? toPath.substring(ix + 1) : toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileIndicator)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id passed to startForeground, so this replaces the foreground
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.calrovio.minionringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // Reset only when the current file or map owns the URI; the counter drops
                        // for current-file results and for pending URIs.
                        cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.calrovio.minionringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // The message, when present, goes out without EXTRA_FILE; without one the
                        // generic error with an empty EXTRA_FILE is sent.
                        cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent in = new Intent();
                            in.setAction(AudioCacheService.BROADCAST_ERROR);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastManager.sendBroadcast(in);
                        } else
                            broadcastError();
                        // Same bookkeeping as a cancellation: leave the pending set and lower the
                        // counter, saving and leaving the foreground when it hits 0.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
