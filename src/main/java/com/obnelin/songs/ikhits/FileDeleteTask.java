package com.obnelin.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. A path whose file is already gone counts as deleted, and the
 * result is true only when every path is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            final File file = new File(path);
            result &= !file.exists() || file.delete();
        }
        return result;
    }

    /**
     * Runs on the main thread.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteFinished(result);
    }
}
