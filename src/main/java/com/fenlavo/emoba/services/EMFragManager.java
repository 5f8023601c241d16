/*
 * A single shared manager that turns route paths and app configuration into support-library
 * fragment transactions for one activity. get(activity) must run first, because resource lookups,
 * fragment lookups and transactions all go through the stored activity. After that,
 * loadNavigationConfig resolves the two container ids and builds the router, and loadRootFragment
 * shows the configured first screen. loadFragmentWithVars creates a fragment class by name and
 * either sets a tab controller's pending tab or passes the fragment to addReplaceFragment, which
 * checks the move against the current fragment's configured sub-fragments, links the new fragment
 * to its parent and commits synchronously onto the back stack. currFragmentInstance is the shared
 * state these calls keep current, and dismissFragment walks it back up the parent chain.
 */
package com.fenlavo.emoba.services;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.fenlavo.emoba.R;
import com.fenlavo.emoba.delegates.EMTabFragmentInterface;
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener;
import com.fenlavo.emoba.fragments.base.EMBaseFragment;
import com.fenlavo.emoba.fragments.base.EMModalFragment;
import com.fenlavo.emoba.fragments.base.EMTabControllerFragment;
import com.fenlavo.emoba.services.models.EMAppConfig;

import java.util.List;
import java.util.Map;

/**
 * Holds one eagerly created instance. Each get call rebinds that instance to the activity passed
 * in, so state such as currFragmentInstance and pressedBackOnce is shared across callers.
 */
public class EMFragManager {

    /**
     * Log tag for the debug output written by the loader and by dismissFragment.
     */
    public final String TAG = EMFragManager.class.getSimpleName();

    /**
     * Named transitions used in two places: by addReplaceFragment to pick XML fragment animations,
     * and by getAnimatorForType to build property animators.
     */
    public enum TransitionType {
        Fade,
        FadeWithScale,
        SlideFromLeft,
        SlideFromRight,
        SlideFromTop,
        SlideFromBottom,
        None;

        /**
         * Enum valueOf matches the constant name exactly, including case, and throws
         * IllegalArgumentException for any other string, for example "fade" instead of "Fade".
         */
        public static TransitionType getTypeFromName(String name) {
            return TransitionType.valueOf(name);
        }
    }

    /**
     * Which side of a push or pop an animator is for: the fragment coming in or the one going out,
     * during a forward navigation or a back navigation.
     */
    public enum TransitionState {
        PushEntry,
        PopEntry,
        PushClose,
        PopClose
    }

    /* Members */

    private static EMFragManager instance = new EMFragManager();

    /**
     * Stays null until loadNavigationConfig runs; loadRootFragment checks for null, but most other
     * methods dereference it directly.
     */
    public EMAppConfig appConfig = null;

    /**
     * -1 means unresolved. The same -1 is passed as containerId by callers that want the container
     * chosen automatically.
     */
    @IdRes
    public static int defaultFragmentContainerId = -1;
    @IdRes
    public static int modalFragmentContainerId = -1;

    /**
     * The activity from the most recent get call; every FragmentManager and resource access uses
     * it.
     */
    private FragmentActivity activity;

    /**
     * Built from the config's routes in loadNavigationConfig; setRouter can replace it.
     */
    private EMRouter router;

    /**
     * The fragment addReplaceFragment last found in, or placed into, the target container, or that
     * container's tab controller's pending fragment. It becomes the parentFragmentDelegate of the
     * next fragment added, and the tab-routing branches read it.
     */
    private EMBaseFragment currFragmentInstance;
    private EMBaseFragment rootFragment;

    /**
     * Set by the first back press at the root fragment so that the second one leaves the app.
     */
    private boolean pressedBackOnce = false;

    /**
     * Needs get(activity) first, because both container lookups read the activity's resources and
     * package name.
     */
    public void loadNavigationConfig(EMAppConfig appConfig) {
        this.appConfig = appConfig;
        // Stored in static fields, so these ids hold for every caller until the next config load.
        defaultFragmentContainerId = initDefaultFragmentContainerId();
        modalFragmentContainerId = initModalFragmentContainerId();

        this.router = new EMRouter(this, appConfig.routes);
    }

    /**
     * Does nothing when no config has been loaded yet.
     */
    public void loadRootFragment() {
        if (appConfig != null) {
            EMAppConfig.EMAppFragmentConfig rootFragmentConfig = appConfig.getRootFragment();

            loadFragmentByName(getContainerIdForFragment(rootFragmentConfig), appConfig.getRootFragmentPath());
        }
    }

    /**
     * Resolves an id in two steps. An explicit containerId name in the config is looked up as an
     * "id" resource; otherwise a fragmentName containing "ModalFragment", for example
     * "LoginModalFragment", selects the modal container, and any other name stays in the default
     * container.
     */
    public int getContainerIdForFragment(EMAppConfig.EMAppFragmentConfig rootFragmentConfig) {
        int containerId = defaultFragmentContainerId;

        // The default container id is kept only if the lookup throws.
        if (rootFragmentConfig.containerId != null){
            try {
                containerId = activity.getResources().getIdentifier(rootFragmentConfig.containerId,
                        "id", activity.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            if (rootFragmentConfig.fragmentName.contains("ModalFragment")){
                containerId = modalFragmentContainerId;
            }
        }
        return containerId;
    }

    /**
     * Takes no route vars and no UI flag, so the fragment goes straight to a plain swap into the
     * given container.
     */
    public void loadFragmentByName(final @IdRes int containerId, final String path){
        loadFragmentWithVars(containerId, path, null, false);
    }

    /**
     * Passes -1 so the container is picked from the fragment's type.
     */
    public void loadFragmentWithVars(final String path, final List<EMRouter.RouteSegmentModel.RouteVar> routeVars) {
        loadFragmentWithVars(-1, path, routeVars, false);
    }

    public void loadFragmentWithVars(final String path, final List<EMRouter.RouteSegmentModel.RouteVar> routeVars, boolean addToUI) {
        loadFragmentWithVars(-1, path, routeVars, addToUI);
    }

    /**
     * Loads the class named by path through reflection and creates it with its no-argument
     * constructor. Only EMBaseFragment subclasses go on; any other class is created and then
     * dropped. Reflection failures are printed and ignored. In the two tab branches the new
     * instance is never shown; it only served for the type test.
     */
    public void loadFragmentWithVars(final @IdRes int containerId, final String path, final List<EMRouter.RouteSegmentModel.RouteVar> routeVars, final boolean addToUI) {
        try {
            Log.d(TAG, "setupFragments: " + path);
            // path must be a fully qualified class name; Class.forName throws
            // ClassNotFoundException otherwise.
            Class<?> fragClass = Class.forName(path);
            Object fragToBeTested = fragClass.newInstance();

            if(fragToBeTested instanceof EMBaseFragment) {

                // A tab child or tab controller that routes to a tab controller does not swap
                // fragments. It only sets the pending tab index on the existing controller.
                // With no route variables it falls through to a plain fragment swap; otherwise the
                // first value names the tab.
                if (currFragmentInstance instanceof EMTabFragmentInterface && fragToBeTested instanceof EMTabControllerFragment
                        && routeVars != null && !routeVars.isEmpty()) {
                    // Example: route vars whose first value is "settings" make findTabPosForRoute
                    // look up that segment among the parent controller's tabs, and the index it
                    // returns becomes the controller's pending tab.
                    String pathSegment = routeVars.get(0).variableValue;
                    int index = appConfig.findTabPosForRoute(currFragmentInstance.parentFragmentDelegate, pathSegment);
                    EMTabControllerFragment parent = (EMTabControllerFragment)(currFragmentInstance.parentFragmentDelegate);
                    parent.setPendingTabIdx(index);

                } else if(currFragmentInstance instanceof EMTabControllerFragment && fragToBeTested instanceof EMTabControllerFragment
                        && routeVars != null && !routeVars.isEmpty()) {

                    // Here the current fragment is itself the controller, so the tab lookup is
                    // done against it rather than against a parent.
                    String pathSegment = routeVars.get(0).variableValue;
                    int index = appConfig.findTabPosForRoute(currFragmentInstance, pathSegment);
                    EMTabControllerFragment parent = (EMTabControllerFragment)currFragmentInstance;
                    parent.setPendingTabIdx(index);

                } else {
                    EMBaseFragment b = (EMBaseFragment)fragToBeTested;
                    int fragmentContainer = containerId;

                    // -1 means no container was given: modal fragments go to the modal container,
                    // all others to the default one.
                    if(fragmentContainer == -1){
                        if (b instanceof EMModalFragment){
                            fragmentContainer = modalFragmentContainerId;
                        }else{
                            fragmentContainer = defaultFragmentContainerId;
                        }
                    }

                    // Route vars reach the fragment before it is committed, so it has them by the
                    // time it is attached.
                    if (routeVars != null && routeVars.size() > 0) {
                        b.didReceiveRouteVars(routeVars);

                        // Pass the tab index to the tab controller, if needed
                        if(b instanceof EMTabControllerFragment) {

                            // A newly created tab controller also gets its starting tab from the
                            // first route value, the same way as the reuse branches above.
                            String pathSegment = routeVars.get(0).variableValue;
                            int index = appConfig.findTabPosForRoute(b, pathSegment);
                            EMTabControllerFragment parent = (EMTabControllerFragment)b;
                            parent.setPendingTabIdx(index);
                        }

                        get(activity).replaceFragment(fragmentContainer, b, addToUI);
                    } else {
                        get(activity).replaceFragment(fragmentContainer, b, addToUI);
                    }
                }
            }
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /* Passes route vars to an already loaded fragment */
    public void reloadFragmentWithVars(final Fragment fragment, final List<EMRouter.RouteSegmentModel.RouteVar> routeVars) {
        // Only EMBaseFragment can take route vars; any other fragment just gets a debug log.
        if (fragment instanceof EMBaseFragment){
            ((EMBaseFragment)fragment).didReceiveRouteVars(routeVars);
        }else{
            Log.d(TAG, "reloadFragmentWithVars: CANNOT SEND ROUTE VARS TO NON EMBaseFragment");
        }
    }

    /* Accessors */


    public EMRouter getRouter() {
        return router;
    }

    /**
     * Replaces the router built by loadNavigationConfig; later getRouter calls return this one.
     */
    public void setRouter(EMRouter router) {
        this.router = router;
    }

    /**
     * Rebinds the shared instance to the given activity on every call, so the last caller's
     * activity wins.
     */
    public static EMFragManager get(FragmentActivity activity) {
        instance.activity = activity;
        return instance;
    }

    /**
     * Tags are the fragments' simple class names, as set by addReplaceFragment.
     */
    public Fragment findFragmentByTag(String tag){
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public Fragment findFragmentById(Integer id){
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /* Transaction API */

    public void addFragment(Fragment fragment) {
        // The add overloads call the same method with replace false and default to no animation
        // and the default container.
        addReplaceFragment(defaultFragmentContainerId, fragment, TransitionType.None, false, false);
    }

    public void addFragment(@IdRes int containerViewId, Fragment fragment) {
        addReplaceFragment(containerViewId, fragment, TransitionType.None, false, false);
    }

    public void addFragment(@IdRes int containerViewId, Fragment fragment, TransitionType type) {
        addReplaceFragment(containerViewId, fragment, type, false, false);
    }

    /**
     * The replace overloads use replace true, which removes whatever is in the container before
     * adding.
     */
    public void replaceFragment(Fragment fragment) {
        addReplaceFragment(defaultFragmentContainerId, fragment, TransitionType.None, true, false);
    }

    public void replaceFragment(@IdRes int containerViewId, Fragment fragment) {
        addReplaceFragment(containerViewId, fragment, TransitionType.None, true, false);
    }

    public void replaceFragment(@IdRes int containerViewId, Fragment fragment, boolean addToUI) {
        addReplaceFragment(containerViewId, fragment, TransitionType.None, true, addToUI);
    }

    public void replaceFragment(@IdRes int containerViewId, Fragment fragment, TransitionType type) {
        addReplaceFragment(containerViewId, fragment, type, true, false);
    }

    /**
     * The central transaction method. It picks animations, finds the fragment in the target
     * container, rejects moves that are not listed among that fragment's sub-fragments, links the
     * parent, and commits with a back-stack entry. Any exception, including a failed check, is
     * printed, and nothing is committed.
     */
    public void addReplaceFragment(@IdRes int containerViewId, Fragment frag, TransitionType type, boolean replace, boolean addToUI) {
        try {
            // The simple class name serves as fragment tag, back-stack name and breadcrumb title,
            // and it drives the same-class check below.
            String tag = frag.getClass().getSimpleName();
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The four-argument setCustomAnimations also sets the animations used when the entry
            // is popped; the two-argument cases set only the forward enter and exit animations.
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            switch (type) {
                case Fade:
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    break;
                case SlideFromRight:
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                    break;
                case SlideFromLeft:
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                    break;
                case SlideFromTop:
                    ft.setCustomAnimations(R.anim.anim_modal_bounce_from_top, R.anim.anim_modal_to_bottom);
                    break;
                case SlideFromBottom:
                    ft.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom);
                    break;
                case None:
                    ft.setCustomAnimations(R.anim.anim_empty_enter_frag1, R.anim.anim_empty_exit_frag2,
                            R.anim.anim_empty_enter_frag2, R.anim.anim_empty_exit_frag1);
                    break;
                case FadeWithScale:
                    ft.setCustomAnimations(R.anim.anim_scale_down, R.anim.anim_scale_up, R.anim.anim_scale_down, R.anim.anim_scale_up);
                    break;
            }

            // -1 here falls back to the default container; the modal container is not chosen
            // automatically at this point.
            int containerId = containerViewId;

            if(containerId == -1) {
                containerId = defaultFragmentContainerId;
            }

            // The cast throws if the container holds a fragment that is not an EMBaseFragment; the
            // catch below turns that into a logged no-op.
            currFragmentInstance = (EMBaseFragment) fm.findFragmentById(containerId);

            // First ensure valid fragment->fragment transition
            if(currFragmentInstance != null && !currFragmentInstance.getClass().getSimpleName().equals(frag.getClass().getSimpleName())) {

                // A tab controller with no pending fragment skips the check, so any fragment may
                // follow it.
                if(currFragmentInstance instanceof EMTabControllerFragment) {

                    // Check against pending fragment if tabcontroller
                    EMBaseFragment pendingInstance = ((EMTabControllerFragment)currFragmentInstance).getPendingFragment();
                    // From here on the pending tab fragment stands in as the current fragment, so
                    // it also becomes the new fragment's parent below.
                    currFragmentInstance = (pendingInstance == null) ? currFragmentInstance : pendingInstance;

                    // isValidFragmentChange accepts the move only if the new fragment's simple
                    // name appears in one of the parent's sub-fragment lists.
                    if(pendingInstance != null && !isValidFragmentChange(pendingInstance, frag)) {
                        throw new Exception("Fragment must be in subfragments");
                    }
                } else if(!isValidFragmentChange(currFragmentInstance, frag)) {
                    throw new Exception("Fragment must be in subfragments");
                }
            }

            // Setup parent references
            if(frag instanceof EMBaseFragment && currFragmentInstance instanceof EMBaseFragment) {

                // Ensure keyboard hidden when swapping fragments
                ((EMBaseFragment) frag).hideKeyboard();

                // Reset the double back press flag
                ((EMBaseFragment) frag).pressedBackOnce = false;
                ((EMBaseFragment) frag).parentFragmentDelegate = currFragmentInstance;
            }

            // An empty container takes the fragment without any validation; this is how the root
            // fragment gets in.
            if (currFragmentInstance == null) {
                ft.add(containerId, frag, tag).addToBackStack(tag).setBreadCrumbTitle(tag).commit();
                fm.executePendingTransactions();
            } else {
                // The same class already in the container means no transaction at all, so asking
                // for the current screen again has no effect.
                if(!(currFragmentInstance.getClass().getSimpleName().equals(tag))) {

                    if (replace){
                        ft.replace(containerId, frag, tag).addToBackStack(tag).setBreadCrumbTitle(tag).commit();
                    }else{
                        ft.add(containerId, frag, tag).addToBackStack(tag).setBreadCrumbTitle(tag).commit();
                    }

                    // Runs the commit right away so that the next findFragmentById on this
                    // container already sees the new fragment.
                    fm.executePendingTransactions();

                    // A cast to EMBaseFragment; if frag is another Fragment type this throws after
                    // the commit has already run.
                    currFragmentInstance = (EMBaseFragment) frag;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once for a non-EMBaseFragment parent. Otherwise it reads the parent's
     * subFragments, from its own config or from appConfig.fragments keyed by its simple name.
     * Example: subFragments {X: ["DetailFragment"]} accepts a DetailFragment child under any
     * controller type. A null map, or no match, gives false.
     */
    private Boolean isValidFragmentChange(Fragment parentFragment, Fragment childFragment) {

        boolean isValidChange = false;

        if(!(parentFragment instanceof EMBaseFragment)) {
            return true;
        }

        Map<EMAppConfig.ControllerType, List<String>> subFragments;

        EMAppConfig.EMAppFragmentConfig fragmentConfig = ((EMBaseFragment)parentFragment).getFragmentConfig();

        if (fragmentConfig != null){
            subFragments = fragmentConfig.subFragments;
        }else{
            EMAppConfig.EMAppFragmentConfig cfg = appConfig.fragments.get(parentFragment.getClass().getSimpleName());
            subFragments = cfg.subFragments;
        }

       // The controller type keys play no part in the decision; a match in any list is enough.
       if(subFragments != null) {

            for(EMAppConfig.ControllerType type : subFragments.keySet()) {

                if(subFragments.get(type).contains(childFragment.getClass().getSimpleName())) {
                    isValidChange = true;
                    break;
                }
            }
        }

        return isValidChange;
    }

    /**
     * The loop only logs the back stack for debugging.
     */
    public void dismissFragment(){

        int nCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < nCount; i++) {
            FragmentManager.BackStackEntry entry = activity.getSupportFragmentManager().getBackStackEntryAt(i);
            Log.d(TAG, "dismissFragment: " + entry);
        }

        // Restore parent reference if one exists
        if(currFragmentInstance != null && currFragmentInstance.parentFragmentDelegate != null) {
            // Moves the tracked fragment up to its parent before the pop, so the next transaction
            // validates against and links to the screen that becomes visible.
            currFragmentInstance = currFragmentInstance.parentFragmentDelegate;
        }

        // Pops synchronously, so the container shows the previous entry as soon as this returns.
        activity.getSupportFragmentManager().popBackStackImmediate();
    }


    /**
     * Builds the animator for the given transition state and animation types.
     */
    @SuppressLint("ObjectAnimatorBinding")
    public Animator getAnimatorForType( EMBaseFragment fragment, TransitionType pushEntryAnimationType, TransitionType popEntryAnimationType, TransitionState transitionState, Integer duration) {

        // The display size in pixels sets how far the slide transitions travel.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        AnimatorSet popEntry;
        ObjectAnimator popEntryScaleX;
        ObjectAnimator popEntryScaleY;
        ObjectAnimator popEntryFade;

        // Push states read pushEntryAnimationType and pop states read popEntryAnimationType.
        // Example on a 1080-pixel-wide display with SlideFromRight: PushEntry 1080→0, PushClose
        // 0→-1080, PopEntry -1080→0, PopClose 0→1080. None, and any unlisted type, return null.
        switch (transitionState) {

            case PushEntry:
                switch (pushEntryAnimationType){
                    case SlideFromRight:
                        // ObjectAnimator finds setters such as setTranslationX on the target by
                        // name, here the fragment object itself; the lint suppression above covers
                        // this binding.
                        return ObjectAnimator.ofFloat(fragment, "translationX", size.x, 0).setDuration(duration);
                    case SlideFromLeft:
                        return ObjectAnimator.ofFloat(fragment, "translationX", -size.x, 0).setDuration(duration);
                    case SlideFromBottom:
                        return ObjectAnimator.ofFloat(fragment, "translationY", size.y, 0).setDuration(duration);
                    case SlideFromTop:
                        return ObjectAnimator.ofFloat(fragment, "translationY", -size.y, 0).setDuration(duration);
                    case Fade:
                        return ObjectAnimator.ofFloat(fragment, "alpha", 0f, 1f).setDuration(duration);
                    case FadeWithScale:
                        // Scale and fade are grouped in an AnimatorSet so they start together; the
                        // entering fragment shrinks from 1.2 to 1.0 while fading in.
                        popEntryScaleX =  ObjectAnimator.ofFloat(fragment, "scaleX", 1.2f, 1.0f);
                        popEntryScaleY =  ObjectAnimator.ofFloat(fragment, "scaleY", 1.2f, 1.0f);
                        popEntryFade =  ObjectAnimator.ofFloat(fragment, "alpha", 0f, 1f);
                        popEntryScaleX.setDuration(duration);
                        popEntryScaleY.setDuration(duration);
                        popEntry = new AnimatorSet();
                        popEntry.play(popEntryScaleX).with(popEntryScaleY).with(popEntryFade);
                        return popEntry;
                    default: return null;

                }
            // The closing side runs the entry motion backwards, ending off screen or invisible.
            case PopClose:
                switch (popEntryAnimationType){
                    case SlideFromRight:
                        return ObjectAnimator.ofFloat(fragment, "translationX", 0, size.x).setDuration(duration);
                    case SlideFromLeft:
                        return ObjectAnimator.ofFloat(fragment, "translationX", 0, -size.x).setDuration(duration);
                    case SlideFromBottom:
                        return ObjectAnimator.ofFloat(fragment, "translationY", 0, size.y).setDuration(duration);
                    case SlideFromTop:
                        return ObjectAnimator.ofFloat(fragment, "translationY", 0, -size.y).setDuration(duration);
                    case Fade:
                        return ObjectAnimator.ofFloat(fragment, "alpha", 1f, 0f).setDuration(duration);
                    case FadeWithScale:
                        popEntryScaleX =  ObjectAnimator.ofFloat(fragment, "scaleX", 1.0f, 1.2f);
                        popEntryScaleY =  ObjectAnimator.ofFloat(fragment, "scaleY", 1.0f, 1.2f);
                        popEntryFade =  ObjectAnimator.ofFloat(fragment, "alpha", 1f, 0f);
                        popEntryScaleX.setDuration(duration);
                        popEntryScaleY.setDuration(duration);
                        popEntry = new AnimatorSet();
                        popEntry.play(popEntryScaleX).with(popEntryScaleY).with(popEntryFade);
                        return popEntry;
                    default: return null;
                }
            // Pop entry comes from the side opposite to the push entry, so a back move looks like
            // the reverse of the forward one.
            case PopEntry:
                switch (popEntryAnimationType){
                    case SlideFromRight:
                        return ObjectAnimator.ofFloat(fragment, "translationX", -size.x, 0).setDuration(duration);
                    case SlideFromLeft:
                        return ObjectAnimator.ofFloat(fragment, "translationX", size.x, 0).setDuration(duration);
                    case SlideFromBottom:
                        return ObjectAnimator.ofFloat(fragment, "translationY", -size.y, 0).setDuration(duration);
                    case SlideFromTop:
                        return ObjectAnimator.ofFloat(fragment, "translationY", size.y, 0).setDuration(duration);
                    case Fade:
                        return ObjectAnimator.ofFloat(fragment, "alpha", 0f, 1f).setDuration(duration);
                    case FadeWithScale:
                        popEntryScaleX =  ObjectAnimator.ofFloat(fragment, "scaleX", 1.2f, 1.0f);
                        popEntryScaleY =  ObjectAnimator.ofFloat(fragment, "scaleY", 1.2f, 1.0f);
                        popEntryFade =  ObjectAnimator.ofFloat(fragment, "alpha", 0f, 1f);
                        popEntryScaleX.setDuration(duration);
                        popEntryScaleY.setDuration(duration);
                        popEntry = new AnimatorSet();
                        popEntry.play(popEntryScaleX).with(popEntryScaleY).with(popEntryFade);
                        return popEntry;
                    default: return null;
                }
            // The outgoing fragment on a push leaves toward the side opposite to the one the new
            // fragment enters from.
            case PushClose:
                switch (pushEntryAnimationType){
                    case SlideFromRight:
                        return ObjectAnimator.ofFloat(fragment, "translationX", 0, -size.x).setDuration(duration);
                    case SlideFromLeft:
                        return ObjectAnimator.ofFloat(fragment, "translationX", 0, size.x).setDuration(duration);
                    case SlideFromBottom:
                        return ObjectAnimator.ofFloat(fragment, "translationY", 0, -size.y).setDuration(duration);
                    case SlideFromTop:
                        return ObjectAnimator.ofFloat(fragment, "translationY", 0, size.y).setDuration(duration);
                    case Fade:
                        return ObjectAnimator.ofFloat(fragment, "alpha", 1f, 0f).setDuration(duration);
                    case FadeWithScale:
                        popEntryScaleX =  ObjectAnimator.ofFloat(fragment, "scaleX", 1.0f, 1.2f);
                        popEntryScaleY =  ObjectAnimator.ofFloat(fragment, "scaleY", 1.0f, 1.2f);
                        popEntryFade =  ObjectAnimator.ofFloat(fragment, "alpha", 1f, 0f);
                        popEntryScaleX.setDuration(duration);
                        popEntryScaleY.setDuration(duration);
                        popEntry = new AnimatorSet();
                        popEntry.play(popEntryScaleX).with(popEntryScaleY).with(popEntryFade);
                        return popEntry;
                    default: return null;
                }
            default: return null;
        }
    }

    /* UI Navigation */

    public void handleBackPress(){
        // An empty back stack leaves everything to the activity's default back handling.
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Looks in both containers, because a modal on top must get the press before the
            // screen underneath.
            Fragment defaultFragment = fm.findFragmentById(defaultFragmentContainerId);
            Fragment modalFragment = fm.findFragmentById(modalFragmentContainerId);

            // A modal that implements HandledOnBackPressedListener and returns true consumes the
            // press.
            if (handleBackPressForFragment(modalFragment)){
                return;
            }else{
                String className = defaultFragment.getClass().getSimpleName();
                // Compares the simple class name of the fragment in the default container with the
                // configured root fragment name; at the root, back asks for exit confirmation
                // instead of popping.
                if (appConfig.rootFragment.equals(className)){
                    handleAppExit();
                }else{
                    if (handleBackPressForFragment(defaultFragment)){
                        return;
                    }
                    // Neither fragment handled the press, so the activity's own back handling
                    // runs, which normally pops the back stack.
                    activity.onBackPressed();
                }
            }
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Null fragments and fragments without the listener count as not handled.
     */
    private boolean handleBackPressForFragment(Fragment fragment){
        if (fragment != null && fragment instanceof HandledOnBackPressedListener){
            HandledOnBackPressedListener backPressedHandler = (HandledOnBackPressedListener) fragment;
            if (backPressedHandler.onBackPressed()){
                return true;
            }
        }
        return false;
    }

    private void handleAppExit() {
        // The flag is never cleared in this class, so once it is set, the next back press at the
        // root takes this branch.
        if (pressedBackOnce) {
            // Moves the whole task to the background rather than finishing the activity.
            activity.moveTaskToBack(true);
        } else {
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(activity, "Press again to exit", duration);
            toast.show();
            pressedBackOnce = true;
        }
    }

    /* Setup */

    private int initDefaultFragmentContainerId() {
        // R.id.fragmentContainer remains only if the lookup throws; otherwise the result of
        // getIdentifier for the configured name is used.
        int fragContainer = R.id.fragmentContainer;
        try {
            fragContainer = activity.getResources().getIdentifier(appConfig.rootFragmentContainerId,
                    "id", activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragContainer;
    }

    private int initModalFragmentContainerId() {
        // Mirrors the default container setup, using R.id.modalFragmentContainer and the
        // configured modal container name.
        int fragContainer = R.id.modalFragmentContainer;
        try {
            fragContainer = activity.getResources().getIdentifier(appConfig.modalFragmentContainerId,
                    "id", activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragContainer;
    }
}
