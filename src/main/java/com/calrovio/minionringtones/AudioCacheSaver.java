package com.calrovio.minionringtones;
import android.app.IntentService;
import android.content.Intent;
// SHELL: compiles only; its issue replaces this body.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
