// Stand-in for Crashlytics (com.crashlytics.sdk.android), which the Maven registry doesn't serve:
// crash reporting kept on the device, as the error log ("Crashlytics" tag).
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /** Records a caught exception that the app did not let crash it. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    @Override
    protected void onInit(Context context) {
        Log.i(TAG, "Crash reporting started for " + context.getPackageName());
    }
}
