// Stand-in for IntentManip's ResolvedIntentListener (xyz.belvi.intentmanip), which the Maven
// registry doesn't serve: told which app the user chose.
package xyz.belvi.intentmanip.IntentUtils.IntentCallBack;

import xyz.belvi.intentmanip.IntentUtils.Models.ResolveIntent;

public interface ResolvedIntentListener<T extends ResolveIntent> {
    void onIntentSelected(T resolvedIntent);
}
