package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public class AudioCacheMap {
    public interface DeleteListener { void onDeleted(String key, String path, boolean success); }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public void setValue(String key, int value) {}
    public void setStatus(String key, CacheItem.State state) {}
    public CacheItem.State getStatus(String key) { return CacheItem.State.NONE; }
    public void setDownloaded(String key, boolean downloaded) {}
    public boolean isDownloaded(String key) { return false; }
    public String getPath(String key) { return ""; }
    public String getDirectory() { return ""; }
    public String newFileName(String key) { return ""; }
    public void setFileName(String key, String fileName) {}
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public boolean contains(String key) { return false; }
    public void merge(AudioCacheMap other) {}
}
