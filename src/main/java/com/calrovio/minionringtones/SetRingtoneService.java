package com.calrovio.minionringtones;
import android.app.IntentService;
import android.content.Intent;
// SHELL: compiles only; its issue replaces this body.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
