package com.fenlavo.emoba.delegates;

import android.os.AsyncTask;

/**
 * The body of a WebServiceTask.
 */
public interface WebServiceCallback {
    /**
     * Runs on the worker thread.
     * @return the result handed to postExecute
     */
    Object doInBack();

    /**
     * Runs on the UI thread with doInBack's result (null when the task was cancelled).
     */
    void postExecute(AsyncTask.Status status, Object result);
}
