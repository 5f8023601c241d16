/*
 * Builds a TabLayout whose tabs show only an icon, one tab for each page of a pager adapter.
 * setTabsFromPagerAdapter removes the existing tabs and then asks getPageTabView for a view at
 * each position. getPageTabView maps positions 0 to 3 onto fixed drawables and inflates each one
 * through createTabView, which also applies the unselected tint. Each tab also stores its custom
 * view as its tag, so the view can be reached from the tab later.
 */
package com.fenlavo.brandintegrity.widgets.tabs.profile;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brandintegrity.R;

public class BIProfileTabLayout extends TabLayout {

    public BIProfileTabLayout(Context context) {
        super(context);
    }

    public BIProfileTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BIProfileTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // Clearing first means a repeated call replaces the tab set instead of appending a second
        // set after it.
        removeAllTabs();
        View tabView;
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            tabView = getPageTabView(i);
            addTab(newTab().setCustomView(tabView).setTag(tabView));
        }
    }

    /**
     * Only positions 0 to 3 produce a view. Any other position returns null, so an adapter with
     * more than four pages gets tabs with a null custom view.
     */
    public View getPageTabView(int position) {

        View tab = null;

        switch (position) {
            case 0:
                tab = createTabView(getContext(), R.drawable.activity_icon);
                break;
            case 1:
                tab = createTabView(getContext(), R.drawable.profile_icon);
                break;
            case 2:
                tab = createTabView(getContext(), R.drawable.achievements_icon);
                break;
            case 3:
                tab = createTabView(getContext(), R.drawable.direct_reports_icon);
                break;
        }
        return tab;
    }

    private View createTabView(Context context, int imageResource) {

        // The view is inflated with no parent, so nothing is attached here; addTab's custom view
        // handling places it later.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_profile, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // Every icon starts with the unselected colour filter, and nothing in this class changes
        // it on selection.
        imageView.setColorFilter(getContext().getResources().getColor(R.color.bi_tab_unselected));
        imageView.setImageResource(imageResource);
        return view;
    }
}
