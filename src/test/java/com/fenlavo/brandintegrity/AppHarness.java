package com.fenlavo.brandintegrity;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIAppState;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.fenlavo.brandintegrity.comms.BIWebService;
import com.fenlavo.brandintegrity.models.ActivityCellModel;
import com.fenlavo.brandintegrity.models.ActivityFeedItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import biserver.BIServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would, against the server stand-in: starts the server on a free port,
 * points BIAppState at it, builds BIActivity with Robolectric and drives its screens.
 */
public final class AppHarness {
    public final BIServer server;
    public ActivityController<BIActivity> controller;

    public AppHarness() {
        this(BIServer.start(0, new File("stubs/biserver/seed.json")));
    }

    public AppHarness(BIServer server) {
        this.server = server;
        // What a new app process starts with: statics that earlier tests in this JVM left set.
        BIAppState.sessionToken = null;
        BIAppState.pushRegistrationId = null;
        BIWebService.loggedIn = false;
        BIUtil.get(null).didRegisterForPush = false;
        BIUtil.get(null).currentDeviceToken = null;
        BIAppState.serviceProtocol = "http";
        BIAppState.serviceURLDev = "127.0.0.1:" + server.port();
        BIAppState.AppState = BIAppState.ApplicationState.Development;
    }

    public BIActivity launch() {
        controller = Robolectric.buildActivity(BIActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Signs in on the activation screen as a person would, and waits for the tabs. */
    public BIActivity signIn(String username, String password) {
        BIActivity activity = launch();
        // A person reads the screen first: the signed-out start's own calls settle meanwhile.
        long end = System.currentTimeMillis() + 1500;
        waitFor("a moment", () -> System.currentTimeMillis() > end);
        type(activity, com.fenlavo.brandintegrityandroid.R.id.etUsername, username);
        type(activity, com.fenlavo.brandintegrityandroid.R.id.etPassword, password);
        click(activity, com.fenlavo.brandintegrityandroid.R.id.btnActivate);
        waitFor("the tabs after sign-in", () -> tabsShown(activity));
        return activity;
    }

    public static boolean tabsShown(BIActivity activity) {
        TabLayout tabs = activity.findViewById(com.brandintegrity.R.id.tabs);
        return tabs.getTabCount() == 4;
    }

    public static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    public static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, AppHarness::idle, condition);
    }

    /** Runs the given idle step until the condition holds. */
    public static void waitFor(String what, Runnable idle, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle.run();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The ids of the posts that a feed list holds, in its order. */
    public static List<String> shownIds(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ActivityCellModel && ((ActivityCellModel) item).getData() instanceof ActivityFeedItem)
                ids.add(((ActivityFeedItem) ((ActivityCellModel) item).getData()).getId());
        }
        return ids;
    }

    /**
     * A finger pulls the list down from its top and lets go. Robolectric draws no frames, so the
     * spinner's animation that the release started is then ended as the screen would end it, and
     * the layout tells its listener to refresh.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, 20 + 40 * i, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, 420, 0));
        assertTrue("the pull starts a refresh", layout.isRefreshing());
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++)
                if (layout.getChildAt(i) instanceof ImageView) end.invoke(layout.getChildAt(i));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Signs in over HTTP, as another phone would: the access token. */
    public String token(String user, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("username", user);
        body.addProperty("password", password);
        return http("POST", "v2/Authentication", null, body.toString()).get("AccessToken").getAsString();
    }

    /**
     * Asks the server stand-in directly, as another client would, as the holder of the token (null:
     * none); fails unless it answers 200. The answer's JSON.
     */
    public JsonObject http(String method, String path, String token, String body) {
        try {
            HttpURLConnection c = open(method, path, token, body);
            assertEquals(method + " " + path, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Asks the server stand-in directly, as http does: only the HTTP status of its answer. */
    public int status(String method, String path, String token, String body) {
        try {
            return open(method, path, token, body).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the server serves at the URL, such as an uploaded image. */
    public static byte[] bytes(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private HttpURLConnection open(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /**
     * Lets this test's server calls end before the server stops: a call still running would
     * otherwise reach the next test's app through the app's singletons.
     */
    public void stop() {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(AppHarness::inServerCall)) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        server.stop();
    }

    private static boolean inServerCall(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("com.fenlavo.brandintegrity.comms.BI")
                    && (frame.getClassName().contains("RestService") || frame.getClassName().contains("WebService"))) {
                return true;
            }
        }
        return false;
    }
}
