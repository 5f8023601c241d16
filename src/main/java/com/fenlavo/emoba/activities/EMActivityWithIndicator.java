/*
 * Hosts fragments in one FrameLayout and shows a loading-indicator fragment over them.
 * requestFragmentChange swaps the fragment in the container and can record the change on the back
 * stack. showActivityIndicator adds an ActivityIndicatorFragment under a back-stack entry named
 * activity_indicator. hideActivityIndicator pops back past that entry, so each show is meant to be
 * paired with a hide. The indicator type comes from a field that showActivityIndicator applies on
 * every call.
 */
package com.fenlavo.emoba.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.ActivityWithIndicator;
import com.fenlavo.emoba.fragments.ActivityIndicatorFragment;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.widgets.toolbar.TBOptions;

public class EMActivityWithIndicator extends AppCompatActivity implements EMBaseFragment.FragmentDelegate, ActivityWithIndicator {

    private FrameLayout fragmentContainer;
    /**
     * Defaults to Holo. setActivityIndicatorType changes it for later show calls.
     */
    private ActivityIndicatorFragment.ActivityIndicatorType activityIndicatorType = ActivityIndicatorFragment.ActivityIndicatorType.Holo;
    private ActivityIndicatorFragment activityIndicatorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_em);

        fragmentContainer = (FrameLayout)findViewById(R.id.fragmentContainer);

        setTitle("Activity");
    }

    @Override
    public void setupToolbar(TBOptions tbOptions) {

    }

    public void setContent(int contentId) {
        LayoutInflater inflater = getLayoutInflater();

        // Inflates the layout straight into the container and attaches it, so the result sits
        // beside any fragment views already there.
        inflater.inflate(contentId, fragmentContainer);
    }

    public Fragment getOuterFragment() {
        // Returns the fragment most recently added to the container, which is the indicator itself
        // while the indicator is showing.
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public void requestFragmentChange(Fragment selectedFragment, String title, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();

        // A null fragment leaves the container and the back stack unchanged.
        if(selectedFragment != null){
            FragmentTransaction ft = fm.beginTransaction().replace(R.id.fragmentContainer, selectedFragment);
            if (addToBackStack){
                // The title names the back-stack entry, so that entry can later be popped by name.
                ft.addToBackStack(title);
            }

            ft.commit();
        }
    }

    public void requestViewBack() {
        onBackPressed();
    }

    @Override
    public void showActivityIndicator() {
        FragmentManager fm = getSupportFragmentManager();
        Log.d("frag !-= null", "t");
        FragmentTransaction ft = fm.beginTransaction();
        // Naming the entry lets hideActivityIndicator pop exactly this transaction and everything
        // added after it.
        ft.addToBackStack("activity_indicator");
        ActivityIndicatorFragment indicatorFragment = new ActivityIndicatorFragment();
        // This is a call on the class, not on indicatorFragment, so the type is set at class level
        // for every indicator.
        ActivityIndicatorFragment.setActivityIndicatorType(activityIndicatorType);
        // add rather than replace keeps the current page underneath the indicator.
        ft.add(R.id.fragmentContainer, indicatorFragment);
        ft.commit();
    }

    @Override
    public void hideActivityIndicator() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment outerFragment = getOuterFragment();
        // Nothing is popped when the container holds no fragment. POP_BACK_STACK_INCLUSIVE also
        // removes the named entry itself, not just the entries above it.
        if(outerFragment != null){
            fm.popBackStackImmediate("activity_indicator", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * This only changes where setContent inflates. Fragment transactions still target
     * R.id.fragmentContainer by its id.
     */
    public void setFragmentContainer(FrameLayout fragmentContainer) {
        this.fragmentContainer = fragmentContainer;
    }

    public FrameLayout getFragmentContainer() {
        return fragmentContainer;
    }

    public void setActivityIndicatorType(ActivityIndicatorFragment.ActivityIndicatorType activityIndicatorType) {
        this.activityIndicatorType = activityIndicatorType;
    }
}
