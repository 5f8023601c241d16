/*
 * Base support-library fragment that reads its push/pop transition types from the app config in
 * onCreate, picks an animator for each transition state in onCreateAnimator, and handles back
 * presses either by dismissing through EMFragManager or, at root level, with a two-press exit. It
 * forwards visibility changes to subclasses implementing EMTabFragmentInterface, and subscribes or
 * unsubscribes an optional DBModelsManager across resume and pause. It disposes disposableManager
 * on destroy, and can set the window status bar color and restore it on stop. The hosting activity
 * becomes the delegate when it implements FragmentDelegate, and toolbar setup goes through it.
 */
package com.fenlavo.emoba.fragments.base;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.Callback;
import com.fenlavo.emoba.delegates.EMTabFragmentInterface;
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener;
import com.fenlavo.emoba.fragments.base.managers.DBModelsManager;
import com.fenlavo.emoba.services.EMDisposableManager;
import com.fenlavo.emoba.services.EMFragManager;
import com.fenlavo.emoba.services.EMRouter;
import com.fenlavo.emoba.services.models.EMAppConfig;
import com.fenlavo.emoba.widgets.toolbar.TBOptions;
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions;
import com.fenlavo.emoba.widgets.toolbar.TBTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMBaseFragment extends Fragment implements HandledOnBackPressedListener
{
    /**
     * Built from the EMBaseFragment class literal, so subclasses log under this same tag; the log
     * lines append getClass() to tell them apart.
     */
    public final String TAG = EMBaseFragment.class.getSimpleName();

    /**
     * Set in onCreate only when the activity implements FragmentDelegate; otherwise it stays null
     * and setupActionBarWithBackButton does nothing.
     */
    public FragmentDelegate delegate;
    public EMBaseFragment parentFragmentDelegate = null;
    public Map<String, String> routingVariables = new HashMap<>();
    /**
     * Set by the first root-level back press so that the second press sends the task to the
     * background.
     */
    public boolean pressedBackOnce = false;
    /**
     * When true, onBackPressed runs the two-press exit instead of backAction.
     */
    public boolean isRootLevelParent = false;
    public EMDisposableManager disposableManager = new EMDisposableManager();

    /**
     * Dismisses the top fragment, then reapplies the toolbar of the parent fragment, or of a tab
     * controller's active tab, so the action bar matches the screen now showing; with no parent or
     * no active tab it stops after the dismissal.
     */
    public Callback backAction = new Callback() {
        @Override
        public void callback(Object arg)
        {
            EMFragManager.get(getActivity()).dismissFragment();
            if (EMBaseFragment.this.parentFragmentDelegate == null) return;

            if (parentFragmentDelegate instanceof EMTabControllerFragment) {
                EMBaseFragment activeTabFragment = ((EMTabControllerFragment)parentFragmentDelegate).getActiveTabFragment();
                if (activeTabFragment == null) return;
                activeTabFragment.setupActionBar();
            } else {
                parentFragmentDelegate.setupActionBar();
            }
        }
    };
    /**
     * A ready-made toolbar tool wired to backAction; setupActionBarWithBackButton builds an
     * equivalent tool of its own instead of reusing this one.
     */
    public TBTool backButton = new TBTool(TBOptions.ToolType.IconTextBtn, R.drawable.back_arrow, "Back", -1, backAction);
    /**
     * Only meaningful once hasPreviousStatusBarColor is set; until then there is nothing to restore.
     */
    private int previousStatusBarColor = -1;
    /**
     * Set by the first setStatusBarColor call that changes the color, and never cleared; it gates
     * the restore in onStop.
     */
    private boolean hasPreviousStatusBarColor = false;
    private DBModelsManager modelsManager;
    /**
     * Last value passed to setUserVisibleHint; it defaults to false, so a fragment that never gets
     * a hint receives no becameVisible or becameHidden from onStart or onStop.
     */
    protected boolean mIsVisibleToUser;
    /**
     * Flips to true on the first enter animation, so every later enter is treated as PopEntry, a
     * return after the fragment above was popped.
     */
    public boolean didEnter = false;

    /**
     * Defaults, overwritten by the JSON config in onCreate, by setTransitionType, or by
     * customTransitionMap during an animation.
     */
    public EMFragManager.TransitionType pushTransition = EMFragManager.TransitionType.SlideFromRight;
    public EMFragManager.TransitionType popTransition = EMFragManager.TransitionType.SlideFromRight;

    public Integer animDuration = 320;
    /**
     * When non-empty, it decides the type for each transition state in onCreateAnimator and
     * overrides both fields above.
     */
    Map<EMFragManager.TransitionState, EMFragManager.TransitionType> customTransitionMap = new HashMap<>();
    /**
     * When true, onCreateAnimator returns null before any state is worked out, so didEnter is not
     * set either.
     */
    private boolean fragmentTransitionDisabled;

    private EMAppConfig.EMAppFragmentConfig fragmentConfig;

    /**
     * Only when the nextAnim resource is one of these four does onCreateAnimator build its own
     * animator; any other resource gets the default behaviour. anim_empty_exit_frag1 also marks an
     * exit as PopClose.
     */
    public List<Integer> overrideAnimList = Arrays.asList(
            R.anim.anim_empty_enter_frag1, R.anim.anim_empty_enter_frag2,
            R.anim.anim_empty_exit_frag1, R.anim.anim_empty_exit_frag2
    );

    public interface FragmentDelegate
    {
        void setupToolbar(TBOptions toolbarOptions);
        void showActivityIndicator();
        void hideActivityIndicator();
    }

    /**
     * Empty hook; backAction calls it on the parent, or on the active tab, after a dismissal.
     */
    public void setupActionBar() { }

    public void didReceiveRouteVars(List<EMRouter.RouteSegmentModel.RouteVar> routeVars) { }

    public EMAppConfig.EMAppFragmentConfig getFragmentConfig()
    {
        return fragmentConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof FragmentDelegate) {
            delegate = (FragmentDelegate)getActivity();
        }

        // Runs in this order so that anything the override step sets takes precedence over the
        // JSON values.
        setupFragmentFromJSONConfig();
        setupFragmentFromOverrideConfig();
    }

    /**
     * Applies the transition settings from the app's JSON config for this fragment class, if any
     */
    private void setupFragmentFromJSONConfig()
    {
        EMAppConfig appConfig = EMFragManager.get(getActivity()).appConfig;
        // With no app config the transition fields keep their defaults.
        if (appConfig != null) {
            Log.d(TAG, "setupFragmentFromJSONConfig: " + this.getClass().getSimpleName());

            // Keyed by the runtime simple class name, so each subclass has its own entry, and
            // classes with the same simple name in different packages share one.
            fragmentConfig = appConfig.fragments.get(EMBaseFragment.this.getClass().getSimpleName());
            if (fragmentConfig != null) {
                if (fragmentConfig.pushTransitionType != null) {
                    pushTransition = EMFragManager.TransitionType.getTypeFromName(fragmentConfig.pushTransitionType);
                }
                if (fragmentConfig.popTransitionType != null) {
                    popTransition = EMFragManager.TransitionType.getTypeFromName(fragmentConfig.popTransitionType);
                }
                // Applied after the separate push and pop entries, so it wins over them: push "X",
                // pop "Y" and transitionType "Z" leave both fields set to Z.
                if (fragmentConfig.transitionType != null) {
                    setTransitionType(EMFragManager.TransitionType.getTypeFromName(fragmentConfig.transitionType));
                }
            } else {
                Log.d(TAG, "setupFragmentFromJSONConfig: NO CONFIG SUPPLIED FOR FRAGMENT: " + EMBaseFragment.this.getClass().getSimpleName());
            }
        }
    }

    private void setupFragmentFromOverrideConfig()
    {
    }

    /**
     * Sets the current status bar color to the supplied resource
     * @param colorRes Color Resource ID
     */
    public void setStatusBarColor(@ColorRes int colorRes)
    {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        // -1 means no color; below Lollipop nothing happens, because the status bar color calls
        // need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (colorRes != -1))
        {
            // Saved on every call, so only the color just before the latest call is restored:
            // original A, set B, then set C leaves B as the previous color, and a reset shows B,
            // not A.
            previousStatusBarColor = window.getStatusBarColor();
            hasPreviousStatusBarColor = true;
            int caluclatedColor = ContextCompat.getColor(getActivity(), colorRes);
            window.setStatusBarColor(caluclatedColor);
        }
    }

    /**
     * Resets the status bar color to the previous color set
     */
    public void resetStatusBarColor()
    {
        if (getActivity() == null) return;

        Window window = getActivity().getWindow();
        // The flag is not cleared here, so each later reset restores the same saved color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasPreviousStatusBarColor) {
            window.setStatusBarColor(previousStatusBarColor);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Pairs with onStop: a tab that is the visible one gets becameVisible when it starts and
        // becameHidden when it stops.
        if (mIsVisibleToUser && this instanceof EMTabFragmentInterface) {
            ((EMTabFragmentInterface)this).becameVisible();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(mIsVisibleToUser && this instanceof EMTabFragmentInterface) {
            ((EMTabFragmentInterface)this).becameHidden();
        }

        // Restores the status bar when this fragment stops, so a color it set does not stay on the
        // next screen.
        if (hasPreviousStatusBarColor) {
            resetStatusBarColor();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        this.mIsVisibleToUser = isVisibleToUser;

        // Only a resumed fragment is notified here; before that, onStart delivers becameVisible
        // instead.
        if (this.isResumed()) {
            if (this.mIsVisibleToUser) {
                if (this instanceof EMTabFragmentInterface) {
                    ((EMTabFragmentInterface)this).becameVisible();
                }
            }
            else {
                if (this instanceof EMTabFragmentInterface) {
                    ((EMTabFragmentInterface)this).becameHidden();
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        disposableManager.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (modelsManager != null) {
            // Subscribes on resume and unsubscribes in onPause, so the subscription exists only
            // while the fragment is resumed.
            modelsManager.subscribe();
        }
    }

    /**
     * Called when an enter animation built by onCreateAnimator ends.
     */
    public void onFragmentTransitionComplete()
    {
        // override in EMBaseFragment sub classes
    }

    @Override
    public void onPause()
    {
        if (modelsManager != null) {
            modelsManager.unsubscribe();
        }
        super.onPause();
    }

    public void setupActionBarWithBackButton(String title)
    {
        List<TBTool> leftTools = new ArrayList<>();
        ArrayList<TBTool> rightTools = new ArrayList<>();

        // A new back tool is built on each call; the right side stays empty.
        leftTools.add(new TBTool(TBOptions.ToolType.IconTextBtn, R.drawable.back_arrow, "Back", -1, backAction));

        if (delegate != null) {
            delegate.setupToolbar(new TBOptions(leftTools, rightTools, new TBTitleOptions(R.color.white, R.color.colorPrimary, title)));
        }
    }

    @Override
    public Boolean onBackPressed() {
        if (this.isRootLevelParent) {
            handleAppExit();
        } else {
            backAction.callback(null);
        }
        return true;
    }

    private void handleAppExit() {
        // The first root press shows a toast and sets the flag; the next one moves the task to the
        // background without finishing the activity.
        if (pressedBackOnce) {
            if (getActivity() != null) {
                getActivity().moveTaskToBack(true);
            }
        } else {
            Toast.makeText(getActivity(), "Press again to exit", Toast.LENGTH_SHORT).show();
            pressedBackOnce = true;
        }
    }

    /**
     * Hides the on-screen keyboard
     */
    public void hideKeyboard()
    {
        // The window token comes from this fragment's view, so there is nothing to act on without
        // one.
        if (getView() == null) return; // nothing to hide against

        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    public void setFragmentTransitionDisabled(boolean fragmentTransitionDisabled)
    {
        this.fragmentTransitionDisabled = fragmentTransitionDisabled;
    }

    public void setModelsManager(DBModelsManager modelsManager)
    {
        // Subscription happens in onResume, so a manager set while the fragment is already resumed
        // is not subscribed until the next resume.
        this.modelsManager = modelsManager;
    }

    public void setTransitionType(EMFragManager.TransitionType transitionType)
    {
        pushTransition = transitionType;
        popTransition = transitionType;
    }

    public void setCustomTransitionMap(Map<EMFragManager.TransitionState, EMFragManager.TransitionType> customTransitionMap)
    {
        // Replaces the map reference; setCustomTransitions later clears and refills whichever map
        // is held.
        this.customTransitionMap = customTransitionMap;
    }

    public void setCustomTransitions(EMFragManager.TransitionType pushEntry, EMFragManager.TransitionType popEntry, EMFragManager.TransitionType pushClose, EMFragManager.TransitionType popClose)
    {
        // All four states are filled, so every lookup in onCreateAnimator finds a key.
        customTransitionMap.clear();
        customTransitionMap.put(EMFragManager.TransitionState.PushEntry, pushEntry);
        customTransitionMap.put(EMFragManager.TransitionState.PopEntry, popEntry);
        customTransitionMap.put(EMFragManager.TransitionState.PushClose, pushClose);
        customTransitionMap.put(EMFragManager.TransitionState.PopClose, popClose);
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim)
    {
        if (fragmentTransitionDisabled) {
            return null;
        }

        EMFragManager.TransitionState transitionState;
        // First enter gives PushEntry; any later enter gives PopEntry; an exit after entering with
        // anim_empty_exit_frag1 gives PopClose; every other exit gives PushClose. For example, A
        // is pushed (PushEntry), B is pushed over A and A exits with another resource (PushClose),
        // then B is popped and A enters again (PopEntry).
        if (enter && didEnter) {
            transitionState = EMFragManager.TransitionState.PopEntry;
        } else if (enter && !didEnter) {
            // Set before the resource check below, so an enter counts even when the default
            // animation is used.
            didEnter = true;
            transitionState = EMFragManager.TransitionState.PushEntry;
        } else if(!enter && didEnter && nextAnim == R.anim.anim_empty_exit_frag1) {
            transitionState = EMFragManager.TransitionState.PopClose;
        } else {
            transitionState = EMFragManager.TransitionState.PushClose;
        }

        Log.d(TAG, "onCreateAnimator: transitionState: " + transitionState + " frag: " + this.getClass().getSimpleName());

        // Non-placeholder resources skip the custom map and EMFragManager entirely.
        if (!overrideAnimList.contains(nextAnim)) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }

        if (customTransitionMap.size() > 0) {
            // Written into the fields themselves, so the chosen type stays after this animation,
            // and push and pop get the same type for this state.
            pushTransition = customTransitionMap.get(transitionState);
            popTransition = customTransitionMap.get(transitionState);
        }

        Animator anim = EMFragManager.get(getActivity()).getAnimatorForType(this, pushTransition, popTransition, transitionState, animDuration);
        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // Only enter animations report completion; exit animations do not call the hook.
                if (enter) {
                    onFragmentTransitionComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        return anim;
    }
}
