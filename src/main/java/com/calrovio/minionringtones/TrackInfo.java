/*
 * Pulls artist, album and year from a MediaMetadataRetriever into a plain mutable holder.
 */
package com.calrovio.minionringtones;

import android.media.MediaMetadataRetriever;

/** The tags of a track that the track info dialog shows; a missing tag is null. */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackInfo from(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single tag can still be null when another one was found; a null result as a whole
        // tells the listener that nothing could be read.
        if (info.artist == null && info.album == null && info.year == null)
            return null;
        return info;
    }
}
