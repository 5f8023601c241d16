// Stand-in for IntentManip's ResolveIntent (xyz.belvi.intentmanip), which the Maven registry
// doesn't serve: one app that can handle an intent, with that intent.
package xyz.belvi.intentmanip.IntentUtils.Models;

import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ResolveIntent {
    private final Intent intent;
    private final ResolveInfo resolveInfo;

    public ResolveIntent(Intent intent, ResolveInfo resolveInfo) {
        this.intent = intent;
        this.resolveInfo = resolveInfo;
    }

    public Intent getIntent() {
        return intent;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }
}
