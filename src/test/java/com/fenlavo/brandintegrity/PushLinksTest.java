/*
 * Drives BIActivity and the two Firebase services through Robolectric, using intents built the way
 * the system would deliver them, against the server held by AppHarness. Each test signs in first
 * through the shared harness, and tearDown stops it after every test. The push test posts a
 * notification, then checks the stored unread count and the launcher badge broadcast, then replays
 * the notification's saved content intent into a new BIActivity. The token test compares device
 * tokens with the handle the server saved. The link tests first check that the package manager
 * resolves the link only to BIActivity, then launch it and wait on the shown screen or the started
 * browser intent.
 */
package com.fenlavo.brandintegrity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIAppState;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.fenlavo.brandintegrity.comms.services.BIFirebaseMessagingService;
import com.fenlavo.brandintegrity.comms.services.BIInstanceIDListenerService;
import com.fenlavo.brandintegrity.fragments.activity.ActivityDetailFragment;
import com.fenlavo.brandintegrity.fragments.profile.ProfileFragment;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message, a push token refresh and a VIEW link, each delivered as Android would. */
@RunWith(RobolectricTestRunner.class)
public class PushLinksTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own harness.
     */
    private final AppHarness app = new AppHarness();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Action of the badge broadcast: it is registered below for the fake launcher and used to
     * filter sent broadcasts.
     */
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";


    @After
    public void tearDown() {
        // Runs after each test, including a failed one.
        app.stop();
    }

    @Test
    public void pushMessagePostsANotificationWhoseTapOpensItsRoute() {
        app.signIn("alex", "AlexPass1!");
        // A launcher that takes ShortcutBadger's default badge broadcast (Robolectric has none).
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "fr.neamar.kiss";
        launcher.activityInfo.name = "fr.neamar.kiss.MainActivity";
        // The badge check later in this test relies on both entries: a HOME resolver and a
        // receiver for the badge action, each naming the same launcher.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_UPDATE), launcher);
        // Every extra is a plain string, as an FCM data message carries them; unreadCount "6" is
        // expected back as the int 6 from BIUtil.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Jordan Lee has recognized you!")
                .putExtra("text", "Best code reviews in town")
                .putExtra("unreadCount", "6")
                .putExtra("route", "/Activity/Summary/103");
        // startCommand(0, 1) passes flags 0 and start id 1, handing the intent to the service as
        // onStartCommand would receive it.
        Robolectric.buildService(BIFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected, so a second post of the same message fails here.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Jordan Lee has recognized you!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Best code reviews in town", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(6, BIUtil.get(context).getNotificationCount());
        // Other broadcasts may also have been sent, so only those with the badge action are kept
        // before counting.
        List<Intent> badges = new ArrayList<>();
        for (Intent i : shadowOf(context).getBroadcastIntents())
            if (BADGE_UPDATE.equals(i.getAction())) badges.add(i);
        assertEquals("the launcher badge set", 1, badges.size());
        // The expected package name is com.brandintegrity, the package of the R class this test
        // uses.
        assertEquals("com.brandintegrity", badges.get(0).getStringExtra("badge_count_package_name"));

        // The saved intent inside the PendingIntent is what a tap would fire. It must target
        // BIActivity, and starting BIActivity with it must show post 103, taken from the route
        // extra /Activity/Summary/103.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BIActivity.class.getName(), tap.getComponent().getClassName());
        BIActivity opened = Robolectric.buildActivity(BIActivity.class, tap).setup().get();
        assertDetailShows(opened, "103", "Best code reviews in town");
    }

    @Test
    public void tokenRefreshSendsTheNewTokenToTheServer() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // Token before the refresh. The first server record must carry it as its handle, which is
        // index 1 of the record.
        String first = FirebaseInstanceId.getInstance().getToken();
        AppHarness.waitFor("the first registration", () -> first.equals(handleOfSavedRegistration(a)));

        // Delivering INSTANCE_ID_EVENT is expected to change the device token, which
        // assertNotEquals checks. The app must then send the new token to the server.
        Robolectric.buildService(BIInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String second = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(first, second);
        AppHarness.waitFor("the new token on the server", () -> second.equals(handleOfSavedRegistration(a)));
        // The record is keyed by the registration id the app stored: index 0 holds the user id and
        // index 2 the platform.
        String[] reg = app.server.pushRegistrations().get(BIUtil.get(a).getPushRegistrationId());
        assertEquals("u1", reg[0]);
        assertEquals("fcm", reg[2]);
    }

    @Test
    public void viewLinkOpensItsScreenThroughTheRouter() {
        app.signIn("alex", "AlexPass1!");
        // CATEGORY_BROWSABLE matches how a browser fires a link, so the resolve check below
        // exercises the manifest's link filter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example.com/Activity/Summary/103"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertHandledByBIActivity(link);

        BIActivity opened = Robolectric.buildActivity(BIActivity.class, link).setup().get();
        assertDetailShows(opened, "103", "Best code reviews in town");

        // /Achievements: once the profile has loaded, its Achievements sub-tab is shown
        Intent achievements = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example.com/Achievements"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertHandledByBIActivity(achievements);
        BIActivity profile = Robolectric.buildActivity(BIActivity.class, achievements).setup().get();
        // For /Achievements the wait needs the ProfileFragment view with an adapter on its pager
        // and page 2 current. The top TabLayout must then have position 1 selected.
        AppHarness.waitFor("the profile's Achievements sub-tab", () -> {
            Fragment f = profile.getActiveTabFragment();
            if (!(f instanceof ProfileFragment) || f.getView() == null) return false;
            ViewPager pager = f.getView().findViewById(R.id.containerViewPagerProfile);
            return pager.getAdapter() != null && pager.getCurrentItem() == 2;
        });
        assertEquals(1, ((TabLayout) profile.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void surveyLinkOpensTheSurveyPage() {
        app.signIn("alex", "AlexPass1!");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example.com/Survey/Landing/abc123"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertHandledByBIActivity(link);

        // The survey route is expected to open a browser rather than an in-app screen, so no
        // fragment is awaited.
        Robolectric.buildActivity(BIActivity.class, link).setup();
        AppHarness.idle();
        Intent browser;
        // Earlier activities may already be queued, so started intents are drained until a VIEW
        // one turns up or the queue returns null.
        do browser = shadowOf(context).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction()));
        assertNotNull("the survey page opened", browser);
        // Survey/Landing/abc123 must become Survey/View?hash=abc123 under the app's web base URL.
        assertEquals(BIAppState.getWebUrl("Survey/View?hash=abc123"), browser.getDataString());
    }

    // ---- helpers ----

    private void assertHandledByBIActivity(Intent link) {
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(link, 0);
        // Exactly one handler is allowed, and it must be BIActivity.
        assertEquals(1, handlers.size());
        assertEquals(BIActivity.class.getName(), handlers.get(0).activityInfo.name);
    }

    private String handleOfSavedRegistration(BIActivity a) {
        String id = BIUtil.get(a).getPushRegistrationId();
        // Returns null when no id is stored yet or the server has no record under it. The callers'
        // first.equals(null) then yields false instead of throwing.
        String[] reg = id == null ? null : app.server.pushRegistrations().get(id);
        // Index 1 of the server record is the push handle, which is compared with the device
        // token.
        return reg == null ? null : reg[1];
    }

    /** The post's detail is pushed and shows the post the server holds under that id. */
    private static void assertDetailShows(BIActivity a, String postId, String title) {
        // Returns false until the fragment in pushViewContainer is an ActivityDetailFragment with
        // a view. After that, a wrong post id fails at once through assertEquals instead of being
        // waited on.
        AppHarness.waitFor("the detail of post " + postId, () -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.pushViewContainer);
            if (!(f instanceof ActivityDetailFragment) || f.getView() == null) return false;
            assertEquals(postId, ((ActivityDetailFragment) f).getActivityId());
            ListView list = f.getView().findViewById(R.id.listView);
            View root = list.getRootView();
            // Lays the root out at 480 by 800 so the ListView creates its row views; hasText only
            // searches child views that exist.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            return hasText(list, title);
        });
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
