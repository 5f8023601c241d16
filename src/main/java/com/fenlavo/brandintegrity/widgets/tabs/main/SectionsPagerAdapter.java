/*
 * Supplies the four main pages by position, creating a new fragment each time the pager asks for
 * one. Position 0 is Activity, 1 Profile, 2 Notifications and 3 Help, matching the tab views in
 * the tab layout. A static field keeps the most recently created fragment, typed as the
 * became-visible interface.
 */
package com.fenlavo.brandintegrity.widgets.tabs.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenlavo.brandintegrity.fragments.HelpFragment;
import com.fenlavo.brandintegrity.fragments.activity.ActivityFragment;
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment;
import com.fenlavo.brandintegrity.fragments.base.FragmentBecameVisibleInterface;
import com.fenlavo.brandintegrity.fragments.notifications.NotificationsFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int NUM_TAB_PAGES = 4;

    /**
     * Static, so it is shared by every adapter instance and holds whichever fragment getItem
     * created last. That is not necessarily the page on screen.
     */
    private static FragmentBecameVisibleInterface currFragment;

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BIBaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = new ActivityFragment();

                break;

            case 1:
                fragment = new ProfileFragment();

                break;

            case 2:
                fragment = new NotificationsFragment();

                break;

            case 3:
                fragment = new HelpFragment();

                break;
        }

        // Every fragment created here must implement FragmentBecameVisibleInterface, or this cast
        // throws. A position outside 0 to 3 stores and returns null.
        currFragment = (FragmentBecameVisibleInterface) fragment;

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_TAB_PAGES;
    }
}
