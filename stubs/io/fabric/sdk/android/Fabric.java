// Stand-in for Fabric (io.fabric.sdk.android), which the Maven registry doesn't serve: holds the
// kits the app starts and starts each one once.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            for (Kit started : singleton.kits) {
                if (started.getClass() == kit.getClass()) {
                    kit = null;
                    break;
                }
            }
            if (kit != null) {
                singleton.kits.add(kit);
                kit.onInit(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
