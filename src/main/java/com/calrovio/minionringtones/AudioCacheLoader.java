package com.calrovio.minionringtones;
import android.app.IntentService;
import android.content.Intent;
// SHELL: compiles only; its issue replaces this body.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
