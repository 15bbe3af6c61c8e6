/*
 * AudioCacheMap.setKeep uses it so that clearing the keep flag never blocks its caller on disk
 * access.
 */
package com.fenvirel.raisadriana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports the outcome
 * on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onResult(result);
    }
}
