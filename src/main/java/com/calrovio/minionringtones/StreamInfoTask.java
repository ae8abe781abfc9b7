package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public class StreamInfoTask extends TrackInfoTask<String> {
    public interface Callback { void onMetadata(StreamMetadata metadata); void onError(String html, int errorCode); }
    public StreamInfoTask(Callback callback) {}
    @Override protected Object doInBackground(String... params) { return null; }
}
