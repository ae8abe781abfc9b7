/*
 * Keeps cache records keyed by track uri in an insertion-ordered map behind a synchronized
 * wrapper, and turns them to and from a JSON object holding an items array. A setter that touches
 * an unknown key creates its record through obtain, while getters never create one and fall back
 * to a shared empty item. merge combines a map read from disk with a live one and deletes files
 * that neither side keeps any more. newFileName and isTaken pick download names that are unique
 * across the records and the shared directory.
 */
package com.calrovio.minionringtones;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache file, by track uri. The cached files themselves live in one
 * directory on external storage shared by every map. Setters create the record they need; the
 * status setter tells statusListener of every change.
 */
public class AudioCacheMap {
    /** Told when a file that a merge left unused has been deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A placeholder that is never used as a working map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    /** Written on the main thread and on service workers, so every access holds its lock. */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads a map written by write; the map has no listeners. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream, collecting the whole file in
        // memory, because the JSON parser works on a String.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray entries = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                // JSONObject.put drops a key whose value is null, so a record saved without a file
                // name has no fileName entry and reads back as null rather than as a string.
                item.fileName = entry.optString("fileName", null);
                // valueOf throws IllegalArgumentException for a state name that the enum does not
                // have, which is why that exception is caught along with JSONException and turned
                // into an IOException.
                item.status = CacheItem.State.valueOf(entry.getString("status"));
                item.merged = entry.getBoolean("merged");
                item.value = entry.getInt("value");
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache", e);
        }
        return map;
    }

    /** Writes every record as JSON. */
    void write(OutputStream out) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            // Walks a snapshot list, so another thread's setter can add records during the write
            // without a ConcurrentModificationException.
            for (Map.Entry<String, CacheItem> e : entries()) {
                CacheItem item = e.getValue();
                JSONObject entry = new JSONObject();
                entry.put("key", e.getKey());
                entry.put("fileName", item.fileName);
                entry.put("status", item.status.name());
                entry.put("merged", item.merged);
                entry.put("value", item.value);
                entries.put(entry);
            }
            out.write(new JSONObject().put("items", entries).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void setValue(String key, int value) {
        obtain(key).value = value;
    }

    public void setStatus(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        // Only a real change notifies, so setting the state a record already has is silent. The
        // listener is read once into a local, so it cannot turn null between the check and the
        // call.
        if (item.status != state) {
            item.status = state;
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public CacheItem.State getStatus(String key) {
        return getItem(key).status;
    }

    /** Records whether the item's file is in the cache. */
    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).merged = downloaded;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).merged;
    }

    /** The item's file in the cache directory, or "" while it has no file name. */
    public String getPath(String key) {
        return pathOf(getItem(key));
    }

    /** The cache directory, in the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * A name for a new download of key: the last segment of its uri, numbered ("a1-2.mp3") when
     * another record or a file in the directory already has that name.
     */
    public String newFileName(String key) {
        String name = AudioItem.getBaseUri(key);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a leading dot stays part of the stem: .mp3 has stem .mp3
        // and no extension, so its first numbered form is .mp3-1.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Tries a1.mp3, then a1-1.mp3, a1-2.mp3 and so on, until neither a file on disk nor any
        // record claims the name.
        for (int n = 1; isTaken(candidate); n++) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    public void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /** The live record, or the shared empty item when key has none. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Folds other's records into this map. Where both hold a key, the record whose file is
     * downloaded wins, and otherwise other's, the newer one. A file of the losing record that the
     * winner does not use is deleted, and the outcome goes to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // By default a copy of theirs replaces mine, and mine, which is null when the key is
            // new, is the one whose file may be deleted.
            CacheItem kept = copy(theirs);
            CacheItem dropped = mine;
            // Mine survives only when its file is downloaded and theirs is not; when both are
            // downloaded, theirs still wins.
            if (mine != null && mine.merged && !theirs.merged) {
                kept = mine;
                dropped = theirs;
            }
            items.put(key, kept);
            // Nothing is deleted when the loser has no file or has the same file name as the
            // winner. Example: mine is downloaded as a1.mp3 and theirs is not downloaded, with
            // a1-1.mp3; mine stays, and a1-1.mp3 is deleted if it exists.
            if (dropped != null && dropped.fileName != null && !dropped.fileName.equals(kept.fileName)) {
                final String path = pathOf(dropped);
                // A file that is already gone is skipped, and deleteListener then hears nothing
                // about it.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // The listener is read when the delete completes, not when it starts,
                            // so one that is set or cleared meanwhile takes effect.
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /** Records are copied in, so the two maps never share one. */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.merged = item.merged;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.value = item.value;
        return copy;
    }

    private CacheItem obtain(String key) {
        // Get and put run under one lock, so two threads setting the same new key cannot each
        // insert a separate record and lose one of the changes.
        synchronized (items) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            return item;
        }
    }

    private List<Map.Entry<String, CacheItem>> entries() {
        synchronized (items) {
            // Iterating a view of a synchronizedMap needs the map's lock; copying under that lock
            // gives callers a snapshot they can walk without holding it.
            return new ArrayList<>(items.entrySet());
        }
    }

    private String pathOf(CacheItem item) {
        return item.fileName == null ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    private boolean isTaken(String fileName) {
        // The disk is checked as well, so a file left by another map or by a replaced record is
        // not chosen as a new download's name.
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : entries()) {
            if (fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
