package com.fenlavo.emoba.fragments.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenlavo.emoba.services.EMFragManager;
import com.fenlavo.emoba.services.models.EMAppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that shows its Tab sub-fragments (from the app config) as tabs over a ViewPager. Each
 * tab's label and icon come from its tabData, the colours from the config's tabBarStyle. The tab
 * fragments get this controller as parentFragmentDelegate, and becameVisible/becameHidden through
 * the pager's user-visible hint.
 */
public class EMTabControllerFragment extends EMBaseFragment
{
    private ViewPager viewPager;

    private final List<String> tabFragmentNames = new ArrayList<>();
    private final List<EMBaseFragment> tabFragments = new ArrayList<>();
    /**
     * The tab to show; set before the pager exists, it is shown once the pager is built.
     */
    private int pendingTabIdx = 0;
    /**
     * One id for the pager's whole life, so a rebuilt view finds the tab fragments it already holds.
     */
    private int pagerId = View.generateViewId();
    private static final String KEY_PAGER_ID = "pagerId";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pagerId = savedInstanceState.getInt(KEY_PAGER_ID, pagerId);
        }
        EMAppConfig appConfig = EMFragManager.get(getActivity()).appConfig;
        if (getFragmentConfig() == null || getFragmentConfig().subFragments == null
                || getFragmentConfig().subFragments.get(EMAppConfig.ControllerType.Tab) == null) {
            Log.d(TAG, "onCreate: NO TABS CONFIGURED FOR: " + getClass().getSimpleName());
            return;
        }
        for (String name : getFragmentConfig().subFragments.get(EMAppConfig.ControllerType.Tab)) {
            try {
                // After a restore the child manager already holds this tab under the pager's tag.
                Fragment restored = savedInstanceState == null ? null
                        : getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + tabFragments.size());
                EMBaseFragment tab = restored instanceof EMBaseFragment ? (EMBaseFragment) restored
                        : (EMBaseFragment) Class.forName(appConfig.fragments.get(name).getFragmentPath()).newInstance();
                tab.parentFragmentDelegate = this;
                tabFragmentNames.add(name);
                tabFragments.add(tab);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGER_ID, pagerId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        TabLayout tabLayout = new TabLayout(getContext());
        layout.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = new ViewPager(getContext());
        viewPager.setId(pagerId);
        layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabFragments.get(position);
            }

            @Override
            public int getCount() {
                return tabFragments.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pendingTabIdx = position;
                // The active tab owns the action bar.
                tabFragments.get(position).setupActionBar();
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        setupTabs(tabLayout);

        if (pendingTabIdx > 0 && pendingTabIdx < tabFragments.size()) {
            viewPager.setCurrentItem(pendingTabIdx, false);
        }
        return layout;
    }

    private void setupTabs(TabLayout tabLayout)
    {
        EMAppConfig appConfig = EMFragManager.get(getActivity()).appConfig;
        for (int i = 0; i < tabFragmentNames.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            EMAppConfig.EMAppFragmentConfig config = appConfig.fragments.get(tabFragmentNames.get(i));
            if (tab == null || config.tabData == null) continue;
            tab.setText(config.tabData.tabName);
            int iconRes = config.tabData.getTabResId(getContext());
            if (iconRes != 0) {
                tab.setIcon(iconRes);
            }
        }

        EMAppConfig.EMTabBarStyle style = appConfig.tabBarStyle;
        if (style == null) return;
        if (style.tabbarBackgroundColor != null) {
            tabLayout.setBackgroundColor(Color.parseColor(style.tabbarBackgroundColor));
        }
        if (style.tabSelectedColor != null && style.tabUnselectedColor != null) {
            tabLayout.setTabTextColors(Color.parseColor(style.tabUnselectedColor), Color.parseColor(style.tabSelectedColor));
        }
        if (style.tabSelectedColor != null) {
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor(style.tabSelectedColor));
        }
    }

    /**
     * The fragment of the tab on screen, or null when there is none.
     */
    public EMBaseFragment getActiveTabFragment()
    {
        if (viewPager == null) return null;
        int idx = viewPager.getCurrentItem();
        return idx < tabFragments.size() ? tabFragments.get(idx) : null;
    }

    /**
     * Records the tab to show, and shows it now if the tabs are on screen.
     */
    public void setPendingTabIdx(int idx)
    {
        pendingTabIdx = idx;
        if (viewPager != null) {
            viewPager.setCurrentItem(idx);
        }
    }

    /**
     * The fragment of the pending (or, once shown, the current) tab, or null when there is none.
     */
    public EMBaseFragment getPendingFragment()
    {
        return (pendingTabIdx >= 0 && pendingTabIdx < tabFragments.size()) ? tabFragments.get(pendingTabIdx) : null;
    }

    /**
     * The tab index of the named fragment (its simple class name), or -1 if it is not a tab here.
     */
    public int findTabIdxForFragmentName(String fragmentSimpleName)
    {
        return tabFragmentNames.indexOf(fragmentSimpleName);
    }

    /**
     * Shows the tab at idx; an index outside the tabs is ignored.
     */
    public void changeActiveTab(int idx)
    {
        if (idx < 0 || idx >= tabFragments.size()) return;
        setPendingTabIdx(idx);
    }
}
