/*
 * Carries one track's cache and playback state as plain public fields that callers read and change
 * directly, with one shared instance standing for a track that is not held.
 */
package com.calrovio.minionringtones;

/** What the audio cache knows of one remote track, under its uri. */
public class CacheItem
{
    /** The download states the cache service writes and the playback states the screen writes. */
    public enum State
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Made once at class load; empty() always returns this same object, so a change to its fields
     * is seen by every caller holding it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the cached file is known to be there. */
    public boolean merged;
    /**
     * A new item starts at NONE, not merged, with no file name and a value of 0.
     */
    public State status = State.NONE;
    /** The name of the cached file in the cache directory, or null before a download. */
    public String fileName;
    /** A number kept for the track, such as its playback progress. */
    public int value;

    /** The shared item that stands for a track the cache does not hold. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
