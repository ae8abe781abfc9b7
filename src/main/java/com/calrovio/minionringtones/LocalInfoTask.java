package com.calrovio.minionringtones;
import android.content.res.AssetFileDescriptor;
// SHELL: compiles only; its issue replaces this body.
public class LocalInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public LocalInfoTask(TrackInfoListener listener) {}
    @Override protected Object doInBackground(AssetFileDescriptor... params) { return null; }
}
