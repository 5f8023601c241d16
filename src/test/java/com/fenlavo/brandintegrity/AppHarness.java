package com.fenlavo.brandintegrity;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.fenlavo.brandintegrity.activities.BIActivity;
import com.fenlavo.brandintegrity.comms.BIAppState;
import com.fenlavo.brandintegrity.comms.BIUtil;
import com.fenlavo.brandintegrity.comms.BIWebService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

import biserver.BIServer;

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
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
