/*
 * Wraps android.util.Log with an app-wide switch and forwards messages to EMRemoteLoggingService.
 * d and i write when the platform reports the tag loggable at that level, or when
 * setLoggable(true) has been called. Each logX method sends the message, optional params and a
 * level to the remote logging singleton. It then echoes the message through d under the tag "LOG",
 * whatever the level. printJSON and printLongString help print large payloads.
 */
package com.fenlavo.emoba.utils;

import android.util.Log;

import com.fenlavo.emoba.services.EMRemoteLoggingService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class EML {

    /**
     * Off by default; it is shared by all callers and changed through setLoggable.
     */
    private static boolean isLoggable = false;

    public static void d(String msg){
        d("LOG", msg);
    }
    /**
     * The platform check runs first, so a tag enabled through the system log settings prints even
     * when the app switch is off.
     */
    public static void d(final String TAG, String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        } else {
            if (EML.isLoggable()) {
                Log.d(TAG, msg);
            }
        }
    }
    public static void i(final String TAG, String msg) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, msg);
        } else {
            if (EML.isLoggable()) {
                Log.i(TAG, msg);
            }
        }
    }

    public static void logError(String msg) {
        EML.logError(msg, null);
    }

    /**
     * Both steps run on every call; the console echo still depends on the loggable checks in d.
     */
    public static void logError(String msg, Object params) {

        //Log to debug console
        EMRemoteLoggingService.getInstance().log(msg, params, EMRemoteLoggingService.RemoteLogType.error);

        //Log to main console
        EML.d(msg);
    }

    public static void logInfo(String msg) {
        EML.logInfo(msg, null);
    }

    public static void logInfo(String msg, Object params) {

        //Log to debug console
        EMRemoteLoggingService.getInstance().log(msg, params, EMRemoteLoggingService.RemoteLogType.info);

        //Log to main console
        EML.d(msg);
    }

    public static void logWarning(String msg) {
        EML.logWarning(msg, null);
    }

    public static void logWarning(String msg, Object params) {

        //Log to debug console
        EMRemoteLoggingService.getInstance().log(msg, params, EMRemoteLoggingService.RemoteLogType.warning);

        //Log to main console
        EML.d(msg);
    }

    public static void logDebug(String msg) {
        EML.logDebug(msg, null);
    }

    public static void logDebug(String msg, Object params) {

        //Log to debug console
        EMRemoteLoggingService.getInstance().log(msg, params, EMRemoteLoggingService.RemoteLogType.debug);

        //Log to main console
        EML.d(msg);
    }

    public static void logVerbose(String msg) {
        EML.logVerbose(msg, null);
    }

    public static void logVerbose(String msg, Object params) {

        //Log to debug console
        EMRemoteLoggingService.getInstance().log(msg, params, EMRemoteLoggingService.RemoteLogType.verbose);

        //Log to main console
        EML.d(msg);
    }

    /**
     * Check if log mode is enabled
     * @return
     */
    public static boolean isLoggable() {
        return isLoggable;
    }

    /**
     * Set apps log mode
     * @param isLoggable
     */
    public static void setLoggable(boolean isLoggable) {
        EML.isLoggable = isLoggable;
    }

    /**
     * The input must be the text of a JSON object; it is re-serialized with indentation and
     * written to standard output rather than Log.
     */
    public static void printJSON(String json) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = gson.toJson(new Gson().fromJson(json, JsonObject.class));
        System.out.println(prettyJson);
    }

    public static void printLongString(String msg) {
        EML.printLongString("", msg);
    }

    /**
     * Log truncates long entries, so the message is printed in 1000-character chunks, under a
     * fixed tag when TAG is empty. For 2500 characters the loop runs i from 0 to 2 and prints
     * 0-1000, 1000-2000 and 2000-2500. A length that is an exact multiple, such as 2000, ends with
     * one empty chunk.
     */
    public static void printLongString(String TAG, String msg) {
        int maxLogSize = 1000;
        for(int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i+1) * maxLogSize;
            end = end > msg.length() ? msg.length() : end;
            Log.v(TAG.equals("") ? "Print Long String: " : TAG, msg.substring(start, end));
        }
    }
}
