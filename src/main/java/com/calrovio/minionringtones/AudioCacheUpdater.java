package com.calrovio.minionringtones;
import android.app.IntentService;
import android.content.Intent;
// SHELL: compiles only; its issue replaces this body.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
