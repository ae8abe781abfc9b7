package com.calrovio.minionringtones;

/** Receives the tags that LocalInfoTask or FileInfoTask read, on the main thread. */
public interface TrackInfoListener
{
    /** trackInfo is null when nothing could be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
