package com.fenlavo.brandintegrity.comms;

import android.content.Context;

import com.fenlavo.brandintegrity.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The saved sign-in state BIActivity starts from (S1) and signing out clears (R7, S4).
 */
@RunWith(RobolectricTestRunner.class)
public class BIUtilSignInStateTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BIAppState.sessionToken = null;
        BIAppState.getInstance().currUser = null;
    }

    /** What a new process has before it reads the saved state. */
    private void forgetInMemoryState() {
        BIAppState.sessionToken = null;
        BIAppState.getInstance().currUser = null;
        BIWebService.loggedIn = false;
    }

    @Test
    public void nothingSavedMeansSignedOut() {
        assertFalse(BIUtil.get(context).checkLoggedIn());
        assertNull(BIUtil.get(context).getToken());
        assertNull(BIAppState.getInstance().currUser);
    }

    @Test
    public void signInIsRestoredWithTokenAndUser() {
        BIUtil util = BIUtil.get(context);
        util.saveToken("access-1");
        util.saveRefreshToken("refresh-1");
        BIAppState.getInstance().currUser = new User("u1", "", "", "");
        util.setLoggedIn();

        forgetInMemoryState();

        assertTrue(BIUtil.get(context).checkLoggedIn());
        assertTrue(BIWebService.loggedIn);
        assertEquals("access-1", BIAppState.sessionToken);
        assertNotNull(BIAppState.getInstance().currUser);
        assertEquals("u1", BIAppState.getInstance().currUser.getUserId());
        assertEquals("refresh-1", BIUtil.get(context).getRefreshToken());
    }

    @Test
    public void signOutDropsTheFlagAndTheAccessToken() {
        BIUtil util = BIUtil.get(context);
        util.saveToken("access-1");
        util.saveRefreshToken("refresh-1");
        BIAppState.getInstance().currUser = new User("u1", "", "", "");
        util.setLoggedIn();

        util.setLoggedOut();
        forgetInMemoryState();

        assertFalse(BIUtil.get(context).checkLoggedIn());
        assertNull(BIUtil.get(context).getToken());
        assertNull(BIAppState.getInstance().currUser);
    }

    @Test
    public void clearingTheStoreForgetsUserAndTokens() {
        BIUtil util = BIUtil.get(context);
        util.saveToken("access-1");
        util.saveRefreshToken("refresh-1");
        BIAppState.getInstance().currUser = new User("u1", "", "", "");
        util.setLoggedIn();

        util.setLoggedOut();
        util.clearLS();
        forgetInMemoryState();

        util.getUser();
        assertNull(BIAppState.getInstance().currUser);
        assertNull(util.getToken());
        assertNull(util.getRefreshToken());
        assertFalse(util.checkLoggedIn());
    }
}
