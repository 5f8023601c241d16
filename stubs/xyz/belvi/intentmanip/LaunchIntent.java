// Stand-in for IntentManip's LaunchIntent (xyz.belvi.intentmanip), which the Maven registry doesn't
// serve: shows the entries in a bottom sheet (title, then each app's icon and name) and tells the
// listener which one the user tapped.
package xyz.belvi.intentmanip;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import xyz.belvi.intentmanip.IntentUtils.IntentCallBack.ResolvedIntentListener;
import xyz.belvi.intentmanip.IntentUtils.Models.ResolveIntent;

public class LaunchIntent {
    private LaunchIntent() {
    }

    public static <T extends ResolveIntent> void withButtomSheetAsList(Context context, List<T> intents,
                                                                       String title, final ResolvedIntentListener<T> listener) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        PackageManager pm = context.getPackageManager();
        int pad = dp(context, 16);
        int iconSize = dp(context, 40);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, pad / 2, 0, pad / 2);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(pad, pad / 2, pad, pad / 2);
        list.addView(titleView);

        for (final T item : intents) {
            TextView row = new TextView(context);
            row.setText(item.getResolveInfo().loadLabel(pm));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setCompoundDrawablePadding(pad);
            Drawable icon = item.getResolveInfo().loadIcon(pm);
            if (icon != null) {
                icon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawables(icon, null, null, null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onIntentSelected(item);
                }
            });
            list.addView(row);
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        dialog.setContentView(scroll);
        dialog.show();
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}
