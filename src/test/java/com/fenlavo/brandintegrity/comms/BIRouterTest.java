/*
 * Feeds route strings to a BIRouter built on a recording delegate and a blank Intent, then checks
 * which delegate calls the route produced: a fragment pushed on top, a tab switch, a modal, or
 * nothing at all. RecordingDelegate keeps the last requested fragment and its onTop flag, the last
 * modal, and every tab change in order, and does nothing for the other callbacks. setUp builds a
 * new delegate before each test, so recorded calls never carry over between tests.
 */
package com.fenlavo.brandintegrity.comms;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fenlavo.brandintegrity.fragments.base.BIBaseFragment;
import com.fenlavo.brandintegrity.fragments.notifications.NotificationDetailFragment;
import com.fenlavo.brandintegrity.fragments.recognition.PostRecognitionModalFragment;
import com.fenlavo.brandintegrity.models.toolbar.TBOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which screen each route opens (deep links, notification and push routes); the summary
 * and survey links are PushLinksTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class BIRouterTest {

    /** Records what the router asks of the activity, which is a Context too. */
    static class RecordingDelegate extends ContextWrapper implements BIBaseFragment.FragmentDelegate {
        /**
         * Every changeActiveTab call is appended in order, so tests can check both how many
         * switches happened and which came first.
         */
        final List<BIAppState.TabValues> tabs = new ArrayList<>();
        Fragment requested;
        /**
         * Boxed, so it stays null until requestFragmentChange runs; assertTrue unboxes it, so a
         * route that requested nothing fails with a NullPointerException instead of an assertion
         * message.
         */
        Boolean requestedOnTop;
        Fragment modal;

        RecordingDelegate(Application app) {
            super(app);
        }

        @Override public BIBaseFragment getActiveTabFragment() { return null; }
        @Override public BIRestService.BIRestApi getApi() { return null; }
        @Override public void requestFragmentChange(Fragment fragment, boolean onTop) {
            requested = fragment;
            requestedOnTop = onTop;
        }
        /**
         * Only the fragment is kept; the addToBackStack flag is ignored.
         */
        @Override public void showModalView(Fragment modalFragment, boolean addToBackStack) { modal = modalFragment; }
        @Override public void hideModalView(boolean hideAllModalViews) { }
        @Override public void changeActiveTab(BIAppState.TabValues tabValue) { tabs.add(tabValue); }
        @Override public void titleBarSetup(TBOptions options) { }
        @Override public void requestViewBack() { }
        @Override public void showActivityIndicator() { }
        @Override public void hideActivityIndicator() { }
    }

    private Application app;
    private RecordingDelegate delegate;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        delegate = new RecordingDelegate(app);
    }

    @Test
    public void reviewRouteOpensTheReviewScreenOnTop() {
        // A new Intent carries no data or extras, so the only route the router sees is the one
        // passed to fireRouteChange.
        BIRouter router = new BIRouter(delegate, new Intent());
        router.fireRouteChange("/Post/Review?postId=7");

        assertTrue(delegate.requested instanceof NotificationDetailFragment);
        assertTrue(delegate.requestedOnTop);
        assertTrue(delegate.tabs.isEmpty());
        assertNull(delegate.modal);
    }

    @Test
    public void submissionRouteOpensTheRecognitionFormAsAModal() {
        BIRouter router = new BIRouter(delegate, new Intent());
        // Two-step path: setPendingRoute stores the route and the no-argument fireRouteChange acts
        // on it; the result must be the Activity tab switch recorded first, plus a modal and no
        // pushed fragment.
        router.setPendingRoute("/Post/Submission?postId=9");
        router.fireRouteChange();

        assertEquals(BIAppState.TabValues.Activity, delegate.tabs.get(0));
        assertTrue(delegate.modal instanceof PostRecognitionModalFragment);
        assertNull(delegate.requested);
    }

    @Test
    public void linksWithoutAPostIdOpenNothing() {
        BIRouter router = new BIRouter(delegate, new Intent());
        // All three routes go to one router and delegate, so a single stray fragment request or
        // modal from any of them fails the test; tab changes are not checked here.
        router.fireRouteChange("/Activity/Summary/");
        router.fireRouteChange("/Post/Review");
        router.fireRouteChange("/Post/Submission");

        assertNull(delegate.requested);
        assertNull(delegate.modal);
    }

    @Test
    public void achievementsRouteSwitchesToTheProfileTab() {
        BIRouter router = new BIRouter(delegate, new Intent());
        // A bare name with no leading slash is still routed, and it must cause exactly one tab
        // change.
        router.fireRouteChange("Achievements");

        assertEquals(1, delegate.tabs.size());
        assertEquals(BIAppState.TabValues.Profile, delegate.tabs.get(0));
        assertNull(delegate.requested);
        assertNull(delegate.modal);
    }

    @Test
    public void routeWithoutAScreenOpensNothing() {
        BIRouter router = new BIRouter(delegate, new Intent());
        router.fireRouteChange("/Points/Earned");

        assertTrue(delegate.tabs.isEmpty());
        assertNull(delegate.requested);
        assertNull(delegate.modal);
        // The Robolectric shadow of the application shows that no activity was started either, so
        // the unmatched route was not handed off to another screen by that means.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
