package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public class FileInfoTask extends TrackInfoTask<String> {
    public FileInfoTask(TrackInfoListener listener) {}
    @Override protected Object doInBackground(String... params) { return null; }
}
