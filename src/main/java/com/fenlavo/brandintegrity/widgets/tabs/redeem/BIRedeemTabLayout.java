/*
 * Builds a TabLayout with text-labelled custom tabs for the redeem pager. setTabsFromPagerAdapter
 * removes all tabs, then calls getPageTabView for each adapter position. getPageTabView picks a
 * fixed label for positions 0 to 3 and inflates it through createTabView. As in the profile tab
 * layout, each tab's custom view is also set as its tag.
 */
package com.fenlavo.brandintegrity.widgets.tabs.redeem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.brandintegrity.R;
import com.fenlavo.emoba.widgets.controls.EMTextView;

public class BIRedeemTabLayout extends TabLayout {

    public BIRedeemTabLayout(Context context) {
        super(context);
    }

    public BIRedeemTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BIRedeemTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTabsFromPagerAdapter(@NonNull PagerAdapter adapter) {
        // Clearing first keeps repeated calls from duplicating the tabs.
        removeAllTabs();
        View tabView;
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            tabView = getPageTabView(i);
            addTab(newTab().setCustomView(tabView).setTag(tabView));
        }
    }

    public View getPageTabView(int position) {
        // Positions other than 0 to 3 return null, which leaves that page's tab without a custom
        // view.
        View tab = null;
        switch (position) {
            case 0:
                tab = createTabView(getContext(), "US Gift Cards");
                break;
            case 1:
                tab = createTabView(getContext(), "Canadian Gift Cards");
                break;
            case 2:
                tab = createTabView(getContext(), "BI Specific");
                break;
            case 3:
                tab = createTabView(getContext(), "Charity Cards");
                break;
        }
        return tab;
    }

    private View createTabView(Context context, String labelTxt) {
        // The view is inflated without a parent. The layout must contain tabLabel as an
        // EMTextView, or the cast below fails.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout_redeem, null);
        EMTextView label = (EMTextView) view.findViewById(R.id.tabLabel);
        label.setText(labelTxt);
        return view;
    }
}
