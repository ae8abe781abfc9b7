package com.calrovio.minionringtones;
import android.os.AsyncTask;
// SHELL: compiles only; its issue replaces this body.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onComplete(boolean success); }
    public FileDeleteTask(DeleteCallback callback) {}
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
