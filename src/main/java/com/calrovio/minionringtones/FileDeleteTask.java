/*
 * Runs a single File.delete on an AsyncTask worker thread and passes the boolean result to an
 * optional callback on the main thread.
 */
package com.calrovio.minionringtones;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path it is given off the main thread and reports the outcome there. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Told on the main thread whether the file was deleted. */
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when nothing was deleted, including
        // when the file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
