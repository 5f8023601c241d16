/*
 * Covers BIActivity's activation screen and signed-in session against the AppHarness server. Tests
 * either launch the activity and type into the activation fields, or sign in through the harness.
 * Many checks go straight to the server through app.http, app.status or app.server counters to
 * confirm tokens, push registrations and request counts. The resume helper pauses and resumes the
 * harness controller, and the server's expiry switches are flipped between resumes to drive the
 * token-refresh paths. Dialogs, toasts and started browser intents are read through Robolectric
 * shadows.
 */
package com.fenlavo.brandintegrity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brandintegrity.R;
import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIAppState;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, staying signed in, the unread badge, offline, Back and web links, from BIActivity. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final AppHarness app = new AppHarness();


    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void signInWithPasswordSavesTokensShowsTabsAndRegistersPush() throws Exception {
        BIActivity a = app.launch();
        // The activation fields come from a second R class, com.fenlavo.brandintegrityandroid.R,
        // while the tab views use com.brandintegrity.R.
        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etUsername, "alex");
        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etPassword, "AlexPass1!");
        ((EditText) a.findViewById(com.fenlavo.brandintegrityandroid.R.id.etPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.waitFor("the tabs", () -> AppHarness.tabsShown(a));
        assertEquals("Activity", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
        // Profile u1 fetched with the stored token must report UserId u1, so the saved token
        // belongs to alex.
        assertEquals("u1", profileIdWith(BIUtil.get(a).getToken()));
        assertNotNull(BIUtil.get(a).getRefreshToken());
        String device = FirebaseInstanceId.getInstance().getToken();
        // The u1 record must hold the current device token at index 1.
        AppHarness.waitFor("the push registration", () -> pushOf("u1") != null && device.equals(pushOf("u1")[1]));
    }

    @Test
    public void emptyFieldsWarnAndWrongPasswordIsRefused() {
        BIActivity a = app.launch();
        AppHarness.click(a, com.fenlavo.brandintegrityandroid.R.id.btnActivate);
        assertTrue(dialogText().contains("You must fill in either both Username and Password fields or enter an Activation Key"));
        // Dismissed so the next dialogText reads only the refusal dialog.
        ShadowDialog.getLatestDialog().dismiss();

        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etUsername, "alex");
        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etPassword, "wrong");
        AppHarness.click(a, com.fenlavo.brandintegrityandroid.R.id.btnActivate);
        AppHarness.waitFor("the refusal", () -> dialogText().contains("Invalid Credentials"));
        assertFalse(AppHarness.tabsShown(a));
        assertNull(BIUtil.get(a).getToken());
    }

    @Test
    public void activationKeyWinsOverUsernameAndPassword() throws Exception {
        BIActivity a = app.launch();
        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etUsername, "dana");
        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etPassword, "DanaPass1!");
        // Username, password and a key are all filled; the key must win, giving a u1 token and no
        // push record for u6.
        AppHarness.type(a, com.fenlavo.brandintegrityandroid.R.id.etActivationKey, "ALEX-1111");
        ((EditText) a.findViewById(com.fenlavo.brandintegrityandroid.R.id.etActivationKey)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.waitFor("the tabs", () -> AppHarness.tabsShown(a));
        assertEquals("u1", profileIdWith(BIUtil.get(a).getToken()));
        AppHarness.waitFor("alex's push registration", () -> pushOf("u1") != null);
        assertNull(pushOf("u6"));
    }

    @Test
    public void expiredTokensAreRefreshedAndARefusedRefreshSignsOut() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        AppHarness.waitFor("the push registration", () -> pushOf("u1") != null);
        String first = BIUtil.get(a).getToken();

        // First round: after a 401 expiry, the badge reaching 5 shows the count was fetched again,
        // and the token must have changed.
        app.server.expireAccessTokens(); // answered 401
        resume();
        AppHarness.waitFor("the badge after a refresh", () -> "5".equals(badge(a)));
        String second = BIUtil.get(a).getToken();
        assertNotEquals(first, second);

        // Marking one notification read lowers the expected count from 5 to 4, so a badge of 4
        // proves the count was fetched after the errorCode 1003 refresh.
        assertTrue(app.status("PUT", "v2/Notifications/" + firstUnreadId(second) + "/read", second, null) < 300);
        app.server.setExpiryAsErrorCode1003(true);
        app.server.expireAccessTokens(); // answered with an errorCode 1003 body
        resume();
        AppHarness.waitFor("the badge after a 1003 refresh", () -> "4".equals(badge(a)));
        assertNotEquals(second, BIUtil.get(a).getToken());

        app.server.setExpiryAsErrorCode1003(false);
        app.server.expireAccessTokens();
        app.server.revokeRefreshTokens();
        // Counters are read before the last resume. With refresh tokens revoked, exactly one more
        // count request and one refresh attempt are expected, so any retry would break the
        // equality checks.
        int counts = app.server.requests("GET", "/v2/Notifications"), refreshes = app.server.requests("POST", "/v2/Authentication/Refresh");
        resume();
        AppHarness.waitFor("the activation screen", () -> {
            View user = a.findViewById(com.fenlavo.brandintegrityandroid.R.id.etUsername);
            return user != null && user.isShown();
        });
        // The refused count is asked for once, and the refresh tried once.
        assertEquals(counts + 1, app.server.requests("GET", "/v2/Notifications"));
        assertEquals(refreshes + 1, app.server.requests("POST", "/v2/Authentication/Refresh"));
        // Signing out must clear the login flag, the stored token and every server push
        // registration.
        assertFalse(BIUtil.get(a).checkLoggedIn());
        assertNull(BIUtil.get(a).getToken());
        AppHarness.waitFor("the push registration deleted", () -> app.server.pushRegistrations().isEmpty());
    }

    @Test
    public void unreadBadgeShowsTheCountOnResumeAndFollowsReads() throws Exception {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        resume();
        AppHarness.waitFor("the badge", () -> "5".equals(badge(a)));

        String dana = app.token("dana", "DanaPass1!");
        // Six comments by dana on activity 105 are expected to add six unread for alex: 5 + 6 =
        // 11, which the badge caps as 10+.
        for (int i = 0; i < 6; i++)
            app.http("POST", "v2/Activity/105/Comment", dana, "{\"commentText\":\"Well done " + i + "\"}");
        resume();
        AppHarness.waitFor("the badge past ten", () -> "10+".equals(badge(a)));

        // After ReadAll the badge view must be hidden, which badge() reports as "".
        assertTrue(app.status("PUT", "v2/Notifications/ReadAll", BIUtil.get(a).getToken(), null) < 300);
        resume();
        AppHarness.waitFor("the badge gone", () -> "".equals(badge(a)));
    }

    @Test
    public void offlineShowsTheWarningAndReconnectClosesIt() {
        BIActivity a = app.launch();
        // setNetwork swaps the shadow's active network and broadcasts CONNECTIVITY_ACTION, so the
        // dialog has to appear in response to that broadcast.
        setNetwork(a, false);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull("the offline warning", warning);
        assertTrue(warning.isShowing());
        assertTrue(dialogText().contains("Network connection unavailable"));

        setNetwork(a, true);
        // The same dialog object must close on reconnect, and a toast confirms wifi.
        assertFalse(warning.isShowing());
        assertEquals("Wifi Connected!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnATopScreenAsksOnceThenLeaves() {
        BIActivity a = app.signIn("alex", "AlexPass1!");
        // On a top-level screen the first Back only shows a toast; the second press moves the task
        // to the back.
        a.onBackPressed();
        AppHarness.idle();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void helpTabAndActivationLinksOpenTheBrowser() {
        BIActivity a = app.launch();
        AppHarness.click(a, com.fenlavo.brandintegrityandroid.R.id.btnForgotPassword);
        // Each assertBrowserOpened consumes one started intent, so the checks follow the order of
        // the clicks.
        assertBrowserOpened(BIAppState.forgotPasswordLink);
        AppHarness.click(a, com.fenlavo.brandintegrityandroid.R.id.btnHelpLink);
        assertBrowserOpened("https://support.example/hc/en-us/articles/115000374233");

        app.signIn("alex", "AlexPass1!");
        // The activity for the tab check is taken from app.controller after signIn rather than
        // reusing a.
        BIActivity b = app.controller.get();
        TabLayout tabs = b.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(BIAppState.TabValues.Help.ordinal()).performClick();
        // Advances the main looper by 600 ms so that work scheduled with a delay after the tab
        // click can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertBrowserOpened(b.getString(R.string.help_desk_url));
    }

    // ---- helpers ----

    private void resume() {
        // A pause/resume cycle on the controller, followed by idle, so whatever resume starts can
        // finish.
        app.controller.pause().resume();
        AppHarness.idle();
    }

    private static String badge(BIActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        // The badge TextView is found inside the view stored as the Notifications tab's tag; any
        // non-visible state reads as "".
        TextView t = ((View) tabs.getTabAt(BIAppState.TabValues.Notifications.ordinal()).getTag()).findViewById(R.id.txtBadgeDisplay);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /**
     * Joins the text of every TextView in the latest dialog, one per line. It is empty when no
     * dialog is showing, so contains checks fail instead of throwing.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private static void setNetwork(Context c, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A wifi NetworkInfo whose detailed and plain states are both CONNECTED or both
        // DISCONNECTED; 0 is the subtype and true marks it available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
    }

    private static void assertBrowserOpened(String url) {
        Application application = RuntimeEnvironment.getApplication();
        // Reads the next started activity from the application shadow, consuming it from the
        // queue.
        Intent i = shadowOf(application).getNextStartedActivity();
        assertNotNull("a browser intent for " + url, i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    /**
     * Scans every registration for one whose index 0 equals the user id, returning the first match
     * or null.
     */
    private String[] pushOf(String userId) {
        for (Map.Entry<String, String[]> e : app.server.pushRegistrations().entrySet())
            if (e.getValue()[0].equals(userId)) return e.getValue();
        return null;
    }

    private String profileIdWith(String token) throws Exception {
        // Always fetches profile u1, so it returns u1 only when the token is accepted for that
        // profile.
        return app.http("GET", "v2/Profile/u1", token, null).get("UserId").getAsString();
    }

    private String firstUnreadId(String token) throws Exception {
        // Only the first 20 notifications are scanned; the first with isNew true is returned, and
        // none raises AssertionError.
        JsonObject list = app.http("GET", "v2/Notifications?offset=0&limit=20", token, null);
        for (com.google.gson.JsonElement n : list.getAsJsonArray("notifications"))
            if (n.getAsJsonObject().get("isNew").getAsBoolean()) return n.getAsJsonObject().get("id").getAsString();
        throw new AssertionError("no unread notification");
    }
}
