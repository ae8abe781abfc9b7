/*
 * An immutable holder for the seven status page fields, built from the parsed numbers and the raw
 * title, with one shared all-zero instance that stands for no details.
 */
package com.calrovio.minionringtones;

/** A live stream's status as its server's 7.html status page gives it. */
public class StreamMetadata
{
    /**
     * Every field is final, so this one instance can be shared by all callers of empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    /**
     * Reached only through getStreamTitle; it holds the untrimmed seventh field and may contain
     * commas.
     */
    private final String streamTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The shared instance that stands for no stream details: the dialog shows no stream lines. */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /** The song now playing, empty when the server names none. */
    public String getStreamTitle()
    {
        return streamTitle;
    }
}
