package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    public static StreamMetadata empty() { return EMPTY; }
    public String getStreamTitle() { return ""; }
}
