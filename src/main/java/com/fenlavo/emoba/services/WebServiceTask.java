package com.fenlavo.emoba.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlavo.emoba.delegates.ActivityWithIndicator;
import com.fenlavo.emoba.delegates.WebServiceCallback;

/**
 * WebServiceTask class, extends AsyncTask to provide logic for calling doInBackground (in a background
 * thread) and postExecute (on the main UI thread) of a web service
 */
public class WebServiceTask extends AsyncTask<Void, Void, Object> {

    private static final String TAG = WebServiceTask.class.getSimpleName();

    private Context context;
    private boolean showIndicator = false;
    public WebServiceCallback callback;
    private String taskLabel; // For debugging purposes only
    /**
     * Static and shared by all tasks. It is raised in onPreExecute and lowered in onPostExecute,
     * both on the UI thread. onCancelled does not lower it.
     */
    public static int activeTaskCount;
    public static boolean loggable;

    /**
     * Constructor method with all main parameters
     *
     * @param context         The context for the web service
     * @param callback        The WebServiceCallback to call for doInBack and postExecute
     * @param taskLabel       A unique label to track in logcat when tasks execute and finish. This is optional
     * @param showIndicator   Tells whether or not to show the activity indicator, if the context implements
     *                        the ActivityWithIndicator delegate
     */
    public WebServiceTask(Context context, WebServiceCallback callback, String taskLabel,
                          boolean showIndicator) {
        // taskLabel may be null, in which case log lines leave the label out.
        this.context = context;
        this.callback = callback;
        this.taskLabel = taskLabel;
        this.showIndicator = showIndicator;
    }

    /**
     * Constructor method with only required parameters (context and callback)
     *
     * @param context         The context for the web service
     * @param callback        The WebServiceCallback to call for doInBack and postExecute
     */
    public WebServiceTask(Context context, WebServiceCallback callback) {
        this(context, callback, null,false);
    }

    /**
     * Constructor method with required parameters (context and callback), and the option to show
     * the ActivityIndicator
     *
     * @param context         The context for the web service
     * @param callback        The WebServiceCallback to call for doInBack and postExecute
     * @param showIndicator   Tells whether or not to show the activity indicator, if the context implements
     *                        the ActivityWithIndicator delegate
     */
    public WebServiceTask(Context context, WebServiceCallback callback, boolean showIndicator) {
        this(context, callback, null,showIndicator);
    }

    /**
     * Constructor method with required parameters (context, callback, and taskLabel)
     *
     * @param context         The context for the web service
     * @param callback        The WebServiceCallback to call for doInBack and postExecute
     * @param taskLabel       A unique label to track in logcat when tasks execute and finish. This is optional
     */
    public WebServiceTask(Context context, WebServiceCallback callback, String taskLabel) {
        this(context, callback, taskLabel, false);
    }

    /**
     * Method that runs in the background, calls the callback background method
     *
     * @param params    The parameters to be passed in (unused)
     * @return Object
     */
    @Override
    protected Object doInBackground(Void... params) {
        // Runs on the background thread. An IllegalStateException from the indicator is printed
        // and the request still runs.
        try {
            if (context != null && showIndicator)
                if (context instanceof ActivityWithIndicator)
                    ((ActivityWithIndicator) context).showActivityIndicator();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        // callback must not be null.
        return callback.doInBack();
    }

    /**
     * Method that runs on the main UI thread, calls the callback postExecute method
     *
     * @param result    The result received from the doInBackground method
     */
    @Override
    protected void onPostExecute(Object result) {
        activeTaskCount--;
        if(loggable) Log.d(TAG, "onPostExecute: [" +
                ((taskLabel != null) ? "task: " + taskLabel + ", " : "") +
                "activeTaskCount: " + activeTaskCount + "]");
        try {
            if(context != null && showIndicator)
                if(context instanceof ActivityWithIndicator)
                    ((ActivityWithIndicator)context).hideActivityIndicator();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        // AsyncTask marks itself FINISHED only after this method returns, so the status passed
        // here reads RUNNING.
        callback.postExecute(getStatus(), result);
        // Releases the context so a finished task does not keep the activity alive.
        context = null;
    }

    /**
     * Method that runs before doInBackground, on the main UI thread
     */
    @Override
    protected void onPreExecute() {
        activeTaskCount++;
        if(loggable) Log.d(TAG, "onPreExecute: [" +
                ((taskLabel != null) ? "task: " + taskLabel + ", " : "") +
                "activeTaskCount: " + activeTaskCount + "]");
    }

    /**
     * Method that runs if the background process is cancelled
     */
    @Override
    protected void onCancelled() {
        if(loggable) Log.d(TAG, "onCancelled: [status:" + getStatus() + "]");
        // Cancelled tasks report a null result, and the indicator is not hidden on this path.
        callback.postExecute(getStatus(), null);
        context = null;
    }


    /**
     * Returns whether or not a provided task is completed
     *
     * @param status The status of the task to check
     * @return boolean
     */
    public static boolean checkComplete(Status status) {
        // Checks whether or not task is complete
        return status == Status.FINISHED;
    }
}
