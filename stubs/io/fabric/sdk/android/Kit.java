// Stand-in for Fabric's Kit (io.fabric.sdk.android), which the Maven registry doesn't serve:
// a service that Fabric.with starts with the app's context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called once by {@link Fabric#with}. */
    protected void onInit(Context context) {
    }
}
