package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
