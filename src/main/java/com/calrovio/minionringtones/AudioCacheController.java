/*
 * Declares only the listener through which an AudioCacheMap reports each change of a track's
 * state.
 */
package com.calrovio.minionringtones;

/** The audio cache as its clients see it. */
public interface AudioCacheController
{
    /** Told of each change of a cached track's state, by the track's key. */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
