/*
 * A tab strip that builds its tabs from a pager adapter's page count, giving each tab a custom
 * view with a fixed label and icon chosen by position. The four positions 0 to 3 match the four
 * pages of the sections pager adapter. Each tab view starts in the unselected colour for both text
 * and icon. The same view is stored as the tab's custom view and as its tag, so code handling tab
 * selection can get it back from either.
 */
package com.fenlavo.brandintegrity.widgets.tabs.main;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brandintegrity.R;

public class BITabLayout extends TabLayout {
    public BITabLayout(Context context) {
        super(context);
    }

    public BITabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BITabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // Clears existing tabs so repeated calls rebuild the strip instead of appending
        // duplicates.
        removeAllTabs();

        for (int i = 0, count = adapter.getCount(); i < count; ++i) {
            View pageTabView = getPageTabView(i);

            TabLayout.Tab newTab = newTab().setCustomView(pageTabView).setTag(pageTabView);
            addTab(newTab);
        }
    }

    public View getPageTabView(int position) {
        View view = null;

        // Positions beyond 3 leave view null, so an adapter with more than four pages produces
        // tabs without a custom view.
        switch (position) {
            case 0:
                view = createTabView(getContext(), "Activity", R.drawable.activity_icon);

                break;

            case 1:
                view = createTabView(getContext(), "Profile", R.drawable.profile_icon);

                break;

            case 2:
                view = createTabView(getContext(), "Notifications", R.drawable.notifications_icon);

                break;

            case 3:
                view = createTabView(getContext(), "Help", R.drawable.help_icon);

                break;
        }

        return view;
    }

    private View createTabView(Context context, String text, int resId) {
        // Inflated with no parent because the tab takes ownership of the view when it becomes the
        // custom view.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);

        TextView textView = v.findViewById(R.id.textView);
        textView.setText(text);
        textView.setTextColor(getContext().getResources().getColor(R.color.bi_tab_unselected));

        ImageView imageView = v.findViewById(R.id.imageView);
        imageView.setColorFilter(getContext().getResources().getColor(R.color.bi_tab_unselected));
        imageView.setImageResource(resId);

        return v;
    }
}
