/*
 * Wraps Android runtime permission checks and Dexter permission requests behind callbacks. All
 * isPermissionGranted overloads funnel into the list version. handlePermissions and
 * checkPermissions use it to skip Dexter when everything is already granted; checkPermission does
 * the same skip with one checkSelfPermission call. Otherwise Dexter shows the system dialog for
 * the given activity, and its listener decides which callback fires. handlePermissions fires only
 * after a fresh storage grant, checkPermission on any grant, and checkPermissions has separate
 * accepted and denied callbacks.
 */
package com.fenlavo.brandintegrity.comms.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fenlavo.emoba.delegates.Callback;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Arrays;
import java.util.List;

public class PermissionsUtil {

    private static final String TAG = "ContentValues";

    /**
     * Requests camera and storage together on API 23 and above. The callback fires only when
     * Dexter reports WRITE_EXTERNAL_STORAGE granted. It is not called when both were already
     * granted, when storage is denied, or on API 22 and below. The camera result does not affect
     * it.
     */
    public static void handlePermissions(Activity activity, final Callback callback) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // This is true only when both are granted, so one missing permission triggers a
            // request for both.
            if (!isPermissionGranted(activity, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
                Log.d(TAG, "handlePermissions: ");
                Dexter.withActivity(activity)
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                    List<PermissionGrantedResponse> responses = report.getGrantedPermissionResponses();

                    // Storage appears at most once in the granted list, so the callback runs at
                    // most once per check.
                    for (PermissionGrantedResponse response : responses) {
                        if (response.getPermissionName().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            callback.callback(null);
                        }
                    }
                }

                @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continuing lets the system prompt appear without a custom rationale first.
                    token.continuePermissionRequest();
                }
            }).check();
            }
        }
    }

    /**
     * If the permission is already granted, the callback runs immediately on the calling thread.
     * Otherwise it runs after the user grants it. Denial produces no callback.
     */
    public static void checkPermission(Activity activity, final String permissionType, final Callback callback) {
        // There is no API level check here, so the decision rests on checkSelfPermission alone.
        if (ContextCompat.checkSelfPermission(activity, permissionType) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkPermission: " + permissionType);

            Dexter.withActivity(activity)
                    .withPermission(permissionType)
                    .withListener(new PermissionListener() {
                        @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                            Log.d(TAG, "onPermissionResult: " + "[isGranted: " + true + ", type: " + permissionType + "]");
                            callback.callback(null);
                        }

                        @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        }

                        @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // As in handlePermissions, this continues straight to the system
                            // prompt.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            callback.callback(null);
        }
    }

    /**
     * acceptedCallback runs when Dexter's report has every permission granted, or immediately when
     * everything is already granted. deniedCallback runs when the report has any denied, or when a
     * rationale should be shown. The token is never continued or cancelled.
     */
    public static void checkPermissions(Activity activity, final String[] permissionTypes, final Callback acceptedCallback, final Callback deniedCallback) {
        // When every permission is already granted, no dialog appears and acceptedCallback runs
        // synchronously.
        if (!isPermissionGranted(activity, permissionTypes)) {
            // Gson writes the array as a JSON list of permission names for the log line.
            Log.d(TAG, "checkPermissions: " + new Gson().toJson(permissionTypes));

            Dexter.withActivity(activity)
                    .withPermissions(permissionTypes)
                    .withListener(new MultiplePermissionsListener() {
                        @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                            Log.d(TAG, "onPermissionResult: " + "[isGranted: " + report.areAllPermissionsGranted() + ", type: " + new Gson().toJson(permissionTypes) + "]");
                            // One denied permission among several is enough to fire
                            // deniedCallback, even though the others stay granted.
                            if (report.areAllPermissionsGranted()) {
                                acceptedCallback.callback(null);
                            } else {
                                deniedCallback.callback(null);
                            }
                        }

                        @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            deniedCallback.callback(null);
                        }
                    }).check();
        } else {
            acceptedCallback.callback(null);
        }
    }



    /**
     * A single-name convenience that wraps the name in a one-element array.
     */
    public static boolean isPermissionGranted(Activity activity, String permissionType) {
        return isPermissionGranted(activity, new String[] { permissionType });
    }

    public static boolean isPermissionGranted(Activity activity, String[] permissionTypes) {
        return isPermissionGranted(activity, Arrays.asList(permissionTypes));
    }

    /**
     * Returns true only when every permission is granted. The loop keeps going after a denial, and
     * an empty list returns true. For example, with camera granted and storage not, requires
     * becomes true and the result is false.
     */
    public static boolean isPermissionGranted(Activity activity, List<String> permissionTypes) {
        boolean requires = false;

        for (String val : permissionTypes) {
            if (ActivityCompat.checkSelfPermission(activity, val) != PackageManager.PERMISSION_GRANTED) {
                requires = true;
            }
        }

        return !requires;
    }
}
