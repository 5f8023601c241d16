/*
 * Turns a deep-link Intent into a lowercase route and later dispatches a route to a screen through
 * the fragment delegate. The constructor records whether the Intent carried hierarchical data and
 * keeps the route taken from it. fireRouteChange uses an explicit route or else the pending one
 * and tests it against patterns in a fixed order: survey, activity, post review, post submission,
 * achievements. It then clears the pending route. setPendingRoute queues a route for the next call
 * without an argument.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment;
import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment;
import com.fenlavo.brandintegrity.fragments.notifications.NotificationDetailFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment;
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment;
import com.fenlavo.brandintegrity.models.FormMode;
import com.fenlavo.emoba.utils.EMIntentUtils;

import timber.log.Timber;

public class BIRouter {

    private BIBaseFragment.FragmentDelegate delegate;
    /**
     * Set by any hierarchical data, even when no route could be taken from it.
     */
    private boolean validDeepLink = false;
    private String uri = "";
    private String pendingRoute = null;

    public BIRouter(BIBaseFragment.FragmentDelegate newDelegate, Intent newIntent) {
        delegate = newDelegate;

        Uri data = newIntent.getData();

        // Opaque URIs such as mailto: are not hierarchical, so they are ignored.
        if (data != null && data.isHierarchical()) {
            uri = newIntent.getDataString();
            Timber.d("Deep link clicked " + uri);

            validDeepLink = true;
            // Only the text after the first "com/" becomes the route, lowercased, with a leading
            // "/" as the app's own routes have. Data ending in ".com/Activity/Summary/42" gives
            // "/activity/summary/42". Without "com/" the link still counts as valid, but no route
            // is kept.
            String [] segments = uri.split("com/");
            if (segments.length > 1){
                pendingRoute = "/" + segments[1].toLowerCase();
            }
        }
    }

    public void fireRouteChange() {
        fireRouteChange(null);
    }

    /**
     * An explicit route takes precedence over the pending one. Either way the path is lowercased
     * before matching.
     */
    public void fireRouteChange(String newPendingRoute) {
        String path;

        if (newPendingRoute == null){
            if (pendingRoute == null){
                path = null;
            } else {
                path = pendingRoute.toLowerCase();
            }
        } else {
            path = newPendingRoute.toLowerCase();
        }

        Timber.d("path: " + path);

        if (path == null) {
            return;
        }

        // "/survey/landing/abc" splits into "", "survey", "landing" and "abc", so the first
        // segment sits at index 1 because of the leading "/".
        String[] subPaths = path.split("/");
        int length = subPaths.length;

        // The fourth segment goes into the survey URL unchanged as the hash value.
        if (length >= 4 && subPaths[1] != null && subPaths[1].equals("survey") && subPaths[2] != null && subPaths[2].equals("landing") && subPaths[3] != null) {
            String newUrl = BIAppState.getWebUrl("Survey/View?hash=" + subPaths[3]);
            EMIntentUtils.showURL((Context)delegate, newUrl);
            return;

        }  else if (length >=3 && subPaths[1] != null && subPaths[1].equals("survey") && subPaths[2] != null && subPaths[2].equals("landing")) {
            String newUrl = BIAppState.getWebUrl("Survey/View");
            EMIntentUtils.showURL((Context)delegate, newUrl);
            return;

        }  else if (path.contains("activity")) {
            delegate.changeActiveTab(BIAppState.TabValues.Activity);

            // Everything after "summary/", slashes included, becomes the activity id.
            if (path.contains("activity/summary") && path.split("summary/").length > 1) {
                // Extract activityid from the path
                String[] pathSplit = path.split("summary/");
                // The check above ensures text after "summary/", so pathSplit has a second
                // element.
                String newPath = pathSplit[1];
                Timber.d("path sub: " + newPath);

                // Show the activity detail view
                ActivityDetailFragment newActivityDetailFragment = new ActivityDetailFragment();
                // Read after the tab change, so the parent is the Activity tab's fragment.
                newActivityDetailFragment.setParentFragmentDelegate(delegate.getActiveTabFragment());
                newActivityDetailFragment.setActivityId(newPath);
                delegate.requestFragmentChange(newActivityDetailFragment, false);
            }

        } else if (path.contains("post/review")) {
            // The post id is the text after the first "=". A path without it is ignored.
            String[] pathSplit = path.split("=");
            if (pathSplit.length > 1) {
                String postId = pathSplit[1];

                // Show the notification detail for the post
                NotificationDetailFragment notificationDetailFragment = new NotificationDetailFragment();
                notificationDetailFragment.setRelatedItemId(postId);
                delegate.requestFragmentChange(notificationDetailFragment, true);
            }


        } else if (path.contains("post/submission")) {
            String[] pathSplit = path.split("=");
            if (pathSplit.length > 1) {
                String newPostId = pathSplit[1];
                delegate.changeActiveTab(BIAppState.TabValues.Activity);

                // Present the Post Recognition Modal View
                PostRecognitionModalFragment postRecognitionModalFragment = new PostRecognitionModalFragment();
                postRecognitionModalFragment.setMode(FormMode.Editing);
                postRecognitionModalFragment.setPostId(newPostId);
                delegate.showModalView(postRecognitionModalFragment, true);
            }

        } else if (path.contains("achievements")) {
            // Index 2 is passed to setPendingTab only when the active tab fragment is a
            // ProfileFragment.
            delegate.changeActiveTab(BIAppState.TabValues.Profile);

            BIBaseFragment activityProfileFragment = delegate.getActiveTabFragment();

            if (activityProfileFragment != null && activityProfileFragment instanceof ProfileFragment) {
                ProfileFragment profileFragment = (ProfileFragment) activityProfileFragment;
                profileFragment.setPendingTab(2);
                profileFragment.resetTab();
            }
        }

        // Not reached when the path is null or by the two survey branches, which return earlier.
        pendingRoute = null;
    }

    /**
     * Reports only that the Intent had hierarchical data, not whether a route was taken from it.
     */
    public boolean hasValidRoute(){
        return validDeepLink;
    }

    public void setPendingRoute(String newRoute){
        pendingRoute = newRoute;
    }

    public boolean hasPendingRoute(){
        return pendingRoute != null;
    }
}
