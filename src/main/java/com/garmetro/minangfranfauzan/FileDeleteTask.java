package com.garmetro.minangfranfauzan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        // True when every file was deleted.
        void onComplete(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ret = true;
        for (String path : paths) {
            ret = new File(path).delete() && ret;
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onComplete(isSuccess);
    }
}
