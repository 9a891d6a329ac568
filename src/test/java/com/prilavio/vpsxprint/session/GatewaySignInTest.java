/*
 * Drives gateway sign-in against a PrintServer whose logon options report gatewayDirect. Discovery
 * stores the token endpoint and GatewayGetCodeUrl builds the authorisation URL. signInAt then
 * plays the browser and returns the redirect that carries the code, GatewayGetAccessToken trades
 * the code for tokens kept in Config, and GatewayLogon opens the session. After the server expires
 * its access tokens, a logon gets HTTP 401 and GatewayRefreshAccessToken obtains a new access
 * token. Other tests check that a refresh token holding form characters survives, and that a wrong
 * PKCE verifier fails the exchange.
 */
package com.prilavio.vpsxprint.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.requests.GatewayDiscovery;
import com.prilavio.vpsxprint.requests.GatewayGetAccessToken;
import com.prilavio.vpsxprint.requests.GatewayGetCodeUrl;
import com.prilavio.vpsxprint.requests.GatewayLogon;
import com.prilavio.vpsxprint.requests.GatewayRefreshAccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 3: gateway sign-in (discovery, authorisation URL, code for tokens with PKCE, logon) and a token refresh. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySignInTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer();
        // The option is set before LogonOptions runs so the session learns gatewayDirect; every
        // test relies on the assertion below.
        server.area(SignInOps.class).logonOptions.set("gatewayDirect", true);
        TestSupport.call(new LogonOptions());
        assertTrue(UserSession.isGatewayDirect());
    }

    @After
    public void stop() { server.stop(); }

    /** What the sign-in page does: the user signs in, the server redirects with a code. */
    private String signInAt(String authUrl, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authUrl).openConnection();
        // Redirects are not followed, so the 302 itself and its Location header, which holds the
        // code, can be read.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void signInWithCodeThenRefreshExpiredToken() throws Exception {
        assertEquals("", TestSupport.call(new GatewayDiscovery()).vxFaultItem.faultType);
        assertEquals(server.base() + "oauth/token", VxApplication.getUserSession().tokenEndpoint);

        GatewayGetCodeUrl codeUrl = new GatewayGetCodeUrl();
        TestSupport.call(codeUrl);
        assertTrue(codeUrl.authCodeUrl.startsWith(server.base() + "oauth/authorize?client_id="));
        assertFalse(codeUrl.authCodeUrl.contains("\n"));

        String redirect = signInAt(codeUrl.authCodeUrl, "alice", "secret1");
        // Compared case-insensitively, so only the redirect URI prefix has to match, not its
        // letter case.
        assertTrue(redirect.toLowerCase().startsWith(Gateway.Companion.getRedirectUri().toLowerCase()));
        GatewayGetAccessToken token = new GatewayGetAccessToken();
        // Uri.parse reads the code query parameter, e.g. a redirect ending "?code=X&state=Y" gives
        // X.
        token.authCode = Uri.parse(redirect).getQueryParameter("code");
        assertEquals("", TestSupport.call(token).vxFaultItem.faultString);
        String firstAccess = Config.accessToken;
        assertFalse(firstAccess.isEmpty());

        GatewayLogon logon = new GatewayLogon();
        TestSupport.call(logon);
        // A null httpStatus marks a logon with no HTTP error; the expired case below gets "401".
        assertNull(logon.httpStatus);
        assertTrue(UserSession.isActive());

        // the token runs out: the logon is refused with 401 and a refresh gets a new one
        VxApplication.getUserSession().resetSession();
        server.area(SignInOps.class).expireAccessTokens();
        GatewayLogon expired = new GatewayLogon();
        TestSupport.call(expired);
        assertEquals("401", expired.httpStatus);
        assertFalse(UserSession.isActive());

        GatewayRefreshAccessToken refresh = new GatewayRefreshAccessToken();
        // Taken from Config; the refresh must replace Config.accessToken, which is checked against
        // firstAccess.
        refresh.refreshToken = Config.getRefreshToken();
        assertEquals("", TestSupport.call(refresh).vxFaultItem.faultString);
        assertNull(refresh.httpError);
        assertNotEquals(firstAccess, Config.accessToken);
        TestSupport.call(new GatewayLogon());
        assertTrue(UserSession.isActive());

        // a refresh token is good once
        GatewayRefreshAccessToken again = new GatewayRefreshAccessToken();
        // refresh.refreshToken still holds the token set before the first refresh, so Config gets
        // back a token already spent, and the server answers 400.
        Config.refreshToken = refresh.refreshToken;
        assertEquals("Unknown refresh token", TestSupport.call(again).vxFaultItem.faultString);
        assertEquals("400", again.httpError);
    }

    @Test
    public void refreshTokenWithFormCharactersIsSentWhole() {
        // Each of +, /, = and & has a meaning in a form-encoded body; if any were sent raw, the
        // server would see another token and refuse it.
        String token = "a+b/c=d&e";
        // Registered with the server directly, so no sign-in is needed before the refresh.
        server.area(SignInOps.class).refreshTokens.put(token, "alice");
        Config.refreshToken = token;
        GatewayRefreshAccessToken refresh = new GatewayRefreshAccessToken();
        assertEquals("", TestSupport.call(refresh).vxFaultItem.faultString);
        assertNull(refresh.httpError);
    }

    @Test
    public void codeExchangeFailsWhenTheVerifierDoesNotMatch() throws Exception {
        GatewayGetCodeUrl codeUrl = new GatewayGetCodeUrl();
        TestSupport.call(codeUrl);
        String redirect = signInAt(codeUrl.authCodeUrl, "bob", "secret2");
        // Replaces the verifier kept since GatewayGetCodeUrl, so it no longer hashes to the
        // challenge sent in the authorisation URL.
        Config.codeVerifier = "another-verifier-than-the-one-hashed";
        GatewayGetAccessToken token = new GatewayGetAccessToken();
        token.authCode = Uri.parse(redirect).getQueryParameter("code");
        assertEquals("PKCE verification failed", TestSupport.call(token).vxFaultItem.faultString);
        // A refused exchange must store no access token.
        assertTrue(Config.accessToken.isEmpty());
    }
}
