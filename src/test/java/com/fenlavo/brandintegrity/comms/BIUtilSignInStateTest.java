/*
 * Saves two tokens and a user through BIUtil and marks the session logged in, then signs out and
 * clears the store. It next wipes the in-memory statics to mimic a fresh process and reloads, so
 * the assertions see only what survived in storage.
 */
package com.fenlavo.brandintegrity.comms;

import android.content.Context;

import com.fenlavo.brandintegrity.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Clearing the saved sign-in state, as signing out does, forgets the user and both tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class BIUtilSignInStateTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // These statics outlive a single test in the same JVM, so they are reset before each one.
        BIAppState.sessionToken = null;
        BIAppState.getInstance().currUser = null;
    }

    /** What a new process has before it reads the saved state. */
    private void forgetInMemoryState() {
        BIAppState.sessionToken = null;
        BIAppState.getInstance().currUser = null;
        // The logged-in flag is reset along with the others, so checkLoggedIn cannot answer from
        // memory.
        BIWebService.loggedIn = false;
    }

    @Test
    public void clearingTheStoreForgetsUserAndTokens() {
        BIUtil util = BIUtil.get(context);
        util.saveToken("access-1");
        util.saveRefreshToken("refresh-1");
        BIAppState.getInstance().currUser = new User("u1", "", "", "");
        // A user is set first, so the saved logged-in state has a user for clearLS to remove.
        util.setLoggedIn();

        util.setLoggedOut();
        util.clearLS();
        forgetInMemoryState();

        // loadUser should find nothing in storage and leave currUser null.
        util.loadUser();
        assertNull(BIAppState.getInstance().currUser);
        assertNull(util.getToken());
        assertNull(util.getRefreshToken());
        assertFalse(util.checkLoggedIn());
    }
}
