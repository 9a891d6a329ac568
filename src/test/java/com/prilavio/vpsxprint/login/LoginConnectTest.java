/*
 * Drives LoginConnectActivity against the local PrintServer, starting it with the same intent the
 * app's routeToLogin builds. It checks that the LogonOptions reply picks the next screen:
 * credentials by default, the gateway screen when gatewayDirect is set, and guest registration
 * when Config.guestLogin is on. It also checks that a managed URL is shown disabled and saved to
 * Config, that the CertificateError receiver exists only while the screen is resumed, and that an
 * empty or unreachable URL keeps the user on the screen. Each test starts a fresh server and stops
 * it afterwards, while the tests share Config.
 */
package com.prilavio.vpsxprint.login;

import static com.prilavio.vpsxprint.login.LoginFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.session.UserSession;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginCredentialsActivity;
import com.prilavio.vpsxprint.session.login.LoginGatewayActivity;
import com.prilavio.vpsxprint.session.login.LoginGuestRegActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 1: the connect screen asks the server's logon options and opens the sign-in screen they call for. */
@RunWith(RobolectricTestRunner.class)
public class LoginConnectTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void connectRoutesAsTheLogonOptionsSay() {
        // With a URL already in Config, the screen connects on its own as it opens, so the
        // credentials screen starts without any tap.
        LoginConnectActivity connect = open(LoginConnectActivity.class, routeToLogin()).get();
        assertEquals(server.url(), ((android.widget.EditText) connect.findViewById(R.id.mobile_connector_url)).getText().toString());
        started(LoginCredentialsActivity.class);
        assertTrue(UserSession.isServerxAvailable());
        // Exactly one LogonOptions request so far shows that opening the screen asked the server
        // only once.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("request LogonOptions")).count());

        // gateway-direct servers: discovery first, then the gateway screen
        server.area(SignInOps.class).logonOptions.set("gatewayDirect", true);
        tap(connect, R.id.connect_button);
        started(LoginGatewayActivity.class);
        // contains would also match the first request; the new screen being started is what shows
        // this tap reached the server.
        assertTrue(server.log.contains("request LogonOptions"));

        server.area(SignInOps.class).logonOptions.set("gatewayDirect", false);
        // With gatewayDirect off again, guestLogin alone sends the tap to guest registration
        // instead of credentials.
        Config.guestLogin = true;
        tap(connect, R.id.connect_button);
        started(LoginGuestRegActivity.class);
    }

    @Test
    public void managedUrlIsShownLockedAndConnects() {
        // Drops the final character of server.url(), because the managed URL is expected back
        // without it.
        String managed = server.url().substring(0, server.url().length() - 1);
        manage("mobileConnectorURL", server.url());
        // The stale URL in Config shows that the managed value wins over the saved one.
        Config.mobileConnectorURL = "http://127.0.0.1:1/old";
        LoginConnectActivity connect = open(LoginConnectActivity.class, routeToLogin()).get();
        assertEquals(managed, ((android.widget.EditText) connect.findViewById(R.id.mobile_connector_url)).getText().toString());
        assertFalse(connect.findViewById(R.id.mobile_connector_url).isEnabled());
        started(LoginCredentialsActivity.class);
        assertEquals(managed, Config.mobileConnectorURL);
    }

    @Test
    public void certificateErrorsAreHeardOnlyWhileTheScreenShows() {
        Config.mobileConnectorURL = "";
        // With an empty URL the screen has nothing to connect to, so it stays in front for the
        // lifecycle steps.
        ActivityController<LoginConnectActivity> connect = open(LoginConnectActivity.class, routeToLogin());
        // One receiver after a pause and resume shows that resuming does not add a second
        // registration.
        connect.pause().resume();
        assertEquals(1, certificateListeners());
        connect.pause().stop().destroy();
        assertEquals(0, certificateListeners());
    }

    private static int certificateListeners() {
        // Counts the receivers registered on the application for the "CertificateError" action.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("CertificateError")).size();
    }

    @Test
    public void emptyOrUnreachableUrlShowsItsMessageAndStays() {
        Config.mobileConnectorURL = "";
        LoginConnectActivity connect = open(LoginConnectActivity.class, routeToLogin()).get();
        tap(connect, R.id.connect_button);
        // The message appears later, so the banner title is polled until it equals the string.
        TestSupport.waitFor(() -> string(R.string.MobileConnectorUrlNotSpecified).equals(banner(connect)));
        // An empty URL must not send any request.
        assertFalse(server.log.contains("request LogonOptions"));

        // An address where the test runs no server, so the connection attempt fails.
        String nowhere = "http://127.0.0.1:1/mx/";
        type(connect, R.id.mobile_connector_url, nowhere);
        tap(connect, R.id.connect_button);
        // The loading indicator shows right after the tap, before the failure is known.
        assertTrue(loading(connect));
        TestSupport.waitFor(() -> !loading(connect));
        // The typed URL is saved to Config even though connecting failed.
        assertEquals(nowhere, Config.mobileConnectorURL);
        assertFalse(UserSession.isServerxAvailable());
        // No other screen was started, and the connect screen is not finishing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(connect.isFinishing());
    }
}
