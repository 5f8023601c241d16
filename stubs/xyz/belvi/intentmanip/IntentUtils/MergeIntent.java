// Stand-in for IntentManip's MergeIntent (xyz.belvi.intentmanip), which the Maven registry doesn't
// serve: lists every app that can handle any of the given intents, one entry per app and intent.
package xyz.belvi.intentmanip.IntentUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import xyz.belvi.intentmanip.IntentUtils.Models.ResolveIntent;

public class MergeIntent {
    private MergeIntent() {
    }

    public static List<ResolveIntent> mergeIntents(Context context, Intent... intents) {
        PackageManager pm = context.getPackageManager();
        List<ResolveIntent> merged = new ArrayList<>();
        for (Intent intent : intents) {
            for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                merged.add(new ResolveIntent(intent, info));
            }
        }
        return merged;
    }
}
