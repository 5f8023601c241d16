/*
 * Launches the activity through a shared AppHarness twice: first signed out, where the activation
 * form must be present and neither tabs nor an active tab page may exist, then again after signIn,
 * where the second launch must reach the tabs with the username field gone or hidden.
 */
package com.fenlavo.brandintegrity;

import com.fenlavo.brandintegrity.activities.BIActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The activation screen when signed out, the tabs with a saved sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        // Runs after each test, including one whose assertions failed, so the harness is always
        // stopped.
        app.stop();
    }

    @Test
    public void signedOutShowsTheActivationFormAndSavedSignInShowsTheTabs() {
        BIActivity first = app.launch();
        assertNotNull(first.findViewById(com.fenlavo.brandintegrityandroid.R.id.etUsername));
        assertNotNull(first.findViewById(com.fenlavo.brandintegrityandroid.R.id.btnActivate));
        assertFalse(AppHarness.tabsShown(first));
        assertNull("no tab page while signed out", first.findActiveTabFragment());

        app.signIn("alex", "AlexPass1!");

        BIActivity again = app.launch();
        // waitFor receives the check as a lambda, so tabsShown is evaluated by the harness rather
        // than just once here.
        AppHarness.waitFor("the tabs with a saved sign-in", () -> AppHarness.tabsShown(again));
        // Both outcomes pass: the username field is absent from the layout (null), or it exists
        // but is not shown.
        assertTrue(again.findViewById(com.fenlavo.brandintegrityandroid.R.id.etUsername) == null
                || !again.findViewById(com.fenlavo.brandintegrityandroid.R.id.etUsername).isShown());
    }
}
