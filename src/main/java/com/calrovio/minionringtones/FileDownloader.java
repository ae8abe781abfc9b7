package com.calrovio.minionringtones;
import android.app.IntentService;
import android.content.Intent;
// SHELL: compiles only; its issue replaces this body.
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }
    @Override protected void onHandleIntent(Intent intent) {}
}
