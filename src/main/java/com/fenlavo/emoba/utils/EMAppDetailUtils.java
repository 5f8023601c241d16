/*
 * Reads the installed app's version and builds per-type storage folders under the app's directory
 * on external storage, creating them on first use.
 */
package com.fenlavo.emoba.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.fenlavo.emoba.models.FileType;

import java.io.File;

public class EMAppDetailUtils {

    public static String getApplicationVersion(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Gives versionName, a space, v and versionCode, for example 1.4 v14; null when the
        // package lookup failed.
        return packageInfo != null ? packageInfo.versionName + " v" + packageInfo.versionCode : null;
    }

    /**
     * Returns the folder path, or null when context is null or a missing folder cannot be created.
     * Types without their own case fall back to the files subfolder.
     */
    public static String getBaseFileDirectory(Context context, FileType type){
        if(context == null) {
            return null;
        }
        String PATH = Environment.getExternalStorageDirectory() + "/Android/data/"
                + context.getApplicationContext().getPackageName();
        switch (type){
            case Log:
                PATH = PATH + File.separator + "logs";
                break;
            case Session:
                PATH = PATH + File.separator + "sessions";
                break;
            case Image:
                PATH = PATH + File.separator + "images";
                break;
            case Database:
                PATH = PATH + File.separator + "db";
                break;
            default:
                PATH = PATH + File.separator + "files";
                break;
        }
        File dir = new File(PATH);
        if(!dir.exists()) {
            Log.d("ContentValues", "getBaseFileDirectory: PATH DNE");
            if(!dir.mkdirs()) {
                Log.d("ContentValues", "getBaseFileDirectory: FAILED TO CREATE PATH");
                return null;
            }
        }
        return PATH;
    }
}
