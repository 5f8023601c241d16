/*
 * Supplies the four profile sub-pages to a ViewPager and hands each page the shared
 * ProfileFragment. FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so
 * getItem runs only the first time a position is needed. instantiateItem runs on every attach and
 * asks a reused page to repopulate once that page has an adapter. The fixed count of four matches
 * the four icons built by BIProfileTabLayout.
 */
package com.fenlavo.brandintegrity.widgets.tabs.profile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.fenlavo.brandintegrity.fragments.profile.BIBaseProfileTabFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileSubAboutFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileSubAchievementsFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileSubActivityFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileSubDirectReportsFragment;

public class ProfileSectionsPagerAdapter extends FragmentPagerAdapter{
    private static final int NUM_TAB_PAGES = 4;
    /**
     * Passed to every page that getItem creates.
     */
    public ProfileFragment profile;
    private int mCurrentPosition = -1;

    public ProfileSectionsPagerAdapter(FragmentManager fm, ProfileFragment profile) {
        super(fm);
        this.profile = profile;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 leave this null, so getItem returns null for them.
        BIBaseProfileTabFragment fragment = null;
        switch (position){
            case 0:
                fragment = new ProfileSubActivityFragment();
                break;
            case 1:
                fragment = new ProfileSubAboutFragment();
                break;
            case 2:
                fragment = new ProfileSubAchievementsFragment();
                break;
            case 3:
                fragment = new ProfileSubDirectReportsFragment();
                break;
        }

        if(fragment != null){
            // The profile is set on the new fragment before the framework adds it, so the page has
            // it when its lifecycle begins.
            fragment.setProfile(profile);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds for pages built here, because getItem only creates
        // BIBaseProfileTabFragment subclasses.
        BIBaseProfileTabFragment fragment = (BIBaseProfileTabFragment) super.instantiateItem(container, position);

        // A page whose adapter is still null has not built its list, so it is skipped. Only a page
        // that already has an adapter, such as a cached page being reattached, is asked to
        // repopulate.
        if (fragment.getAdapter() != null) {
            fragment.populateList();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_TAB_PAGES;
    }
}
