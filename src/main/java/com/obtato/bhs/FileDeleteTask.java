package com.obtato.bhs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback cb) {
        callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is missing or cannot be deleted. A directory goes only if empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is optional.
        if (callback != null)
            callback.onResult(deleted);
    }
}
