// Stand-in for IntentManip's ManipUtils (xyz.belvi.intentmanip), which the Maven registry doesn't
// serve: turns a chosen entry into an intent aimed at that app's activity.
package xyz.belvi.intentmanip.IntentUtils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import xyz.belvi.intentmanip.IntentUtils.Models.ResolveIntent;

public class ManipUtils {
    private ManipUtils() {
    }

    public static Intent getLaunchableIntent(ResolveIntent resolveIntent) {
        Intent intent = new Intent(resolveIntent.getIntent());
        ActivityInfo activity = resolveIntent.getResolveInfo().activityInfo;
        intent.setComponent(new ComponentName(activity.applicationInfo.packageName, activity.name));
        return intent;
    }
}
