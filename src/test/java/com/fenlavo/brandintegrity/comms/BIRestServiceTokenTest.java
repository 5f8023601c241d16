package com.fenlavo.brandintegrity.comms;

import android.content.Context;

import com.fenlavo.brandintegrity.models.request.ActivationReq;
import com.fenlavo.brandintegrity.models.response.ActivationRes;
import com.fenlavo.brandintegrity.models.response.ProfileRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import biserver.BIServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The token rules of BIRestService (S2, S4) against the server stand-in on 127.0.0.1: sign-in
 * stores the tokens, later calls carry them as a bearer, and an expired token answered with an
 * errorCode 1003 body or with HTTP 401 is refreshed and the call replayed; when the refresh fails
 * too, the app is sent back to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BIRestServiceTokenTest {

    private BIServer server;
    private Context context;
    private BIRestService service;
    private BIRestService.BIRestApi api;
    private final AtomicInteger returnsToLogin = new AtomicInteger();

    private String savedProtocol;
    private String savedDevUrl;
    private BIAppState.ApplicationState savedState;

    @Before
    public void setUp() {
        server = BIServer.start(0, new File("stubs/biserver/seed.json"));

        savedProtocol = BIAppState.serviceProtocol;
        savedDevUrl = BIAppState.serviceURLDev;
        savedState = BIAppState.AppState;
        BIAppState.serviceProtocol = "http";
        BIAppState.serviceURLDev = "127.0.0.1:" + server.port();
        BIAppState.AppState = BIAppState.ApplicationState.Development;

        context = RuntimeEnvironment.getApplication();
        service = new BIRestService(context);
        service.setReturnToLoginAction(o -> returnsToLogin.incrementAndGet());
        api = service.getApi();

        ActivationRes res = api.authenticate(new ActivationReq("alex", "AlexPass1!")).blockingFirst();
        assertEquals("u1", res.getUserInfo().getUserId());
    }

    @After
    public void tearDown() {
        server.stop();
        BIAppState.serviceProtocol = savedProtocol;
        BIAppState.serviceURLDev = savedDevUrl;
        BIAppState.AppState = savedState;
    }

    @Test
    public void signInStoresTheTokensAndCallsCarryTheBearer() {
        String token = BIUtil.get(context).getToken();
        assertNotNull(token);
        assertNotNull(BIUtil.get(context).getRefreshToken());

        ProfileRes profile = api.getProfile("u1").blockingFirst();

        assertEquals("u1", profile.getUserId());
        // No refresh was needed: the stored token was sent and accepted as it was.
        assertEquals(token, BIUtil.get(context).getToken());
    }

    @Test
    public void errorCode1003BodyRefreshesTheTokenAndReplaysTheCall() {
        String token = BIUtil.get(context).getToken();
        String refreshToken = BIUtil.get(context).getRefreshToken();
        server.setExpiryAsErrorCode1003(true);
        server.expireAccessTokens();

        ProfileRes profile = api.getProfile("u2").blockingFirst();

        assertEquals("u2", profile.getUserId());
        assertNotEquals(token, BIUtil.get(context).getToken());
        assertNotEquals(refreshToken, BIUtil.get(context).getRefreshToken());
        // The refreshed token is the one now in use.
        assertEquals("u1", api.getProfile("u1").blockingFirst().getUserId());
        assertEquals(0, returnsToLogin.get());
    }

    @Test
    public void unauthorizedResponseRefreshesTheTokenAndReplaysTheCall() {
        String token = BIUtil.get(context).getToken();
        String refreshToken = BIUtil.get(context).getRefreshToken();
        server.expireAccessTokens();

        ProfileRes profile = api.getProfile("u2").blockingFirst();

        assertEquals("u2", profile.getUserId());
        assertNotEquals(token, BIUtil.get(context).getToken());
        assertNotEquals(refreshToken, BIUtil.get(context).getRefreshToken());
        assertEquals("u1", api.getProfile("u1").blockingFirst().getUserId());
        assertEquals(0, returnsToLogin.get());
    }

    @Test
    public void failedRefreshSendsTheAppBackToSignIn() {
        server.expireAccessTokens();
        server.revokeRefreshTokens();

        try {
            api.getProfile("u1").blockingFirst();
            fail("the call can't succeed without a valid token");
        } catch (RuntimeException expected) {
            // the call fails (HTTP 401)
        }
        assertTrue(returnsToLogin.get() > 0);
    }
}
