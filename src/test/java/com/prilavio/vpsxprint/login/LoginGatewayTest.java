/*
 * Exercises gateway sign-in against the local PrintServer with gatewayDirect turned on. The first
 * test follows the whole chain. Connect opens the gateway screen, which opens WebAuthActivity on
 * the server's oauth/authorize URL; signInAt posts credentials to get the redirect, and passing
 * that redirect to the WebView's client returns to connect with it as appLinkData. From there the
 * gateway logon reaches the main list. The other two tests put tokens in Config and open the
 * gateway screen directly, checking that a refused refresh, or a logon refused again after an
 * accepted refresh, sends the user back to connect with an AuthenticationError banner and an
 * emptied refresh token.
 */
package com.prilavio.vpsxprint.login;

import static com.prilavio.vpsxprint.login.LoginFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.LogonOptions;
import com.prilavio.vpsxprint.session.UserSession;
import com.prilavio.vpsxprint.session.WebAuthActivity;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginGatewayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 3: gateway sign-in through the in-app browser, and a refused token refresh. */
@RunWith(RobolectricTestRunner.class)
public class LoginGatewayTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer();
        // Set before any screen opens, so every LogonOptions reply in these tests asks for the
        // gateway.
        server.area(SignInOps.class).logonOptions.set("gatewayDirect", true);
    }

    @After
    public void stop() { server.stop(); }

    /** The sign-in page: the user signs in and the server redirects with a code. */
    private String signInAt(String authUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the code,
        // can be read.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // Form-encoded credentials the server accepts. The body is written and closed before
            // the response code is requested.
            os.write("username=alice&password=secret1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * Builds a navigation as the WebView would report it: a main-frame GET redirect with no user
     * gesture and no headers.
     */
    private static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void browserCodeComesBackAndTheGatewayLogonCompletes() throws Exception {
        ActivityController<LoginConnectActivity> connect = open(LoginConnectActivity.class, routeToLogin());
        ActivityController<LoginGatewayActivity> gateway = next(connect, LoginGatewayActivity.class);
        ActivityController<WebAuthActivity> browser = next(gateway, WebAuthActivity.class);
        // The browser screen receives the URL to load in the "UrlString" extra.
        String authUrl = browser.getIntent().getStringExtra("UrlString");
        assertTrue(authUrl.startsWith(server.base() + "oauth/authorize?"));
        WebView web = browser.get().findViewById(R.id.web_auth_webview);
        assertEquals(authUrl, shadowOf(web).getLastLoadedUrl());

        String redirect = signInAt(authUrl);
        // The WebView client is called directly because Robolectric's WebView loads no pages; this
        // stands for the browser following the redirect.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, navigation(redirect));
        ActivityController<LoginConnectActivity> back = next(browser, LoginConnectActivity.class);
        // The full redirect URL comes back to connect in the "appLinkData" extra.
        assertEquals(redirect, back.getIntent().getStringExtra("appLinkData"));

        // Connect hands the code on to the gateway screen, which completes the logon and starts
        // the main list.
        next(back, LoginGatewayActivity.class);
        started(VxMainListActivity.class);
        assertTrue(UserSession.isActive());
        assertFalse(Config.accessToken.isEmpty());
        assertTrue(server.log.contains("request GatewayLogon"));
    }

    @Test
    public void logonRefusedAfterAnAcceptedRefreshSendsTheUserBackToConnect() {
        // Logon options are fetched first so the app knows the server's sign-in options before the
        // gateway screen opens.
        TestSupport.call(new LogonOptions());
        // Every GatewayLogon now gets a 401 with a JSON detail, so the attempt made after the
        // refresh is refused as well.
        server.op("GatewayLogon", r -> new PrintServer.Raw(401, "application/json", "{\"detail\":\"Refused\"}"));
        // The server accepts this refresh token for alice.
        server.area(SignInOps.class).refreshTokens.put("good-refresh-token", "alice");
        Config.accessToken = "refused-token";
        Config.refreshToken = "good-refresh-token";
        VxApplication.accessTokenValid = false;
        LoginGatewayActivity gateway = open(LoginGatewayActivity.class, intent(LoginGatewayActivity.class)).get();
        started(LoginConnectActivity.class);
        TestSupport.waitFor(() -> string(R.string.AuthenticationError).equals(banner(gateway)));
        // Two GatewayLogon requests: one refused, then one more after the accepted refresh, also
        // refused.
        assertEquals(2, server.log.stream().filter(l -> l.equals("request GatewayLogon")).count());
        assertTrue(Config.refreshToken.isEmpty());
    }

    @Test
    public void refusedRefreshSendsTheUserBackToConnect() {
        TestSupport.call(new LogonOptions());
        Config.accessToken = "expired-token";
        // The server has no entry for this refresh token, so the refresh is refused.
        Config.refreshToken = "unknown-refresh-token";
        LoginGatewayActivity gateway = open(LoginGatewayActivity.class, intent(LoginGatewayActivity.class)).get();
        started(LoginConnectActivity.class);
        TestSupport.waitFor(() -> string(R.string.AuthenticationError).equals(banner(gateway)));
        assertFalse(UserSession.isActive());
        assertTrue(Config.refreshToken.isEmpty());
    }
}
