/*
 * Serves a fixed four pages to a ViewPager, one for each redeem tab. Each of positions 0 to 3 gets
 * a new RedeemSubUSCardsFragment with no arguments, so all four pages start out the same, and any
 * other position returns null. FragmentPagerAdapter keeps the fragments it creates, so getItem
 * runs once per position.
 */
package com.fenlavo.brandintegrity.widgets.tabs.redeem;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenlavo.brandintegrity.fragments.redeem.RedeemSubUSCardsFragment;

public class RedeemSectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Matches the four labels built by BIRedeemTabLayout.
     */
    private static final int NUM_TAB_PAGES = 4;

    public RedeemSectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        RedeemSubUSCardsFragment fragment = null;
        switch (position){
            case 0:
                fragment = new RedeemSubUSCardsFragment();
                break;
            case 1:
                fragment = new RedeemSubUSCardsFragment();
                break;
            case 2:
                fragment = new RedeemSubUSCardsFragment();
                break;
            case 3:
                fragment = new RedeemSubUSCardsFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_TAB_PAGES;
    }
}
