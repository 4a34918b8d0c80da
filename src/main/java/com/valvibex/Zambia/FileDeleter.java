/*
 * Deletes the file at the first path given to execute on a background thread, then passes
 * File.delete's result to the listener on the main thread.
 */
package com.valvibex.Zambia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String,Void,Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null)
            listener.onResult(result);
    }
}
