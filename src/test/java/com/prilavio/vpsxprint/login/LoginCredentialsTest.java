/*
 * Reaches LoginCredentialsActivity the way the app does: the connect screen first, then the
 * credentials screen it starts. It then signs in against the local PrintServer. A good user id and
 * password must start a UserSession, send MxSystemInfo as that user, save the user id, open
 * VxMainListActivity and finish the screen. A wrong password must show the server's fault and
 * leave the user on the screen, and a managed user id is shown disabled and used for sign-in.
 */
package com.prilavio.vpsxprint.login;

import static com.prilavio.vpsxprint.login.LoginFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.UserSession;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginCredentialsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.printserver.PrintServer;

/** Job 2: user id and password sign-in from the credentials screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginCredentialsTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** Connect, then the credentials screen the logon options lead to. */
    private LoginCredentialsActivity credentials() {
        ActivityController<LoginConnectActivity> connect = open(LoginConnectActivity.class, routeToLogin());
        // next pauses the connect screen before building the credentials screen from the intent
        // the connect screen started.
        return next(connect, LoginCredentialsActivity.class).get();
    }

    @Test
    public void signInStartsTheSessionAndOpensTheMainMenu() {
        LoginCredentialsActivity screen = credentials();
        // guests are offered in place of a plain cancel
        assertEquals(string(R.string.LoginAsGuest), ((android.widget.Button) screen.findViewById(R.id.cancel_button)).getText().toString());
        type(screen, R.id.userid, "alice");
        // alice with secret1 is a pair the server accepts; "wrong" is not.
        type(screen, R.id.password, "secret1");
        tap(screen, R.id.login_button);
        started(VxMainListActivity.class);
        assertTrue(UserSession.isActive());
        // The log line carries the user id in parentheses, so it shows which user reached the
        // server.
        assertTrue(server.log.contains("request MxSystemInfo (alice)"));
        assertEquals("alice", Config.userid);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheFault() {
        LoginCredentialsActivity screen = credentials();
        type(screen, R.id.userid, "alice");
        type(screen, R.id.password, "wrong");
        tap(screen, R.id.login_button);
        TestSupport.waitFor(() -> banner(screen) != null);
        // The banner title is the generic Error string; the server's own text is in the message
        // view below it.
        assertEquals(string(R.string.Error), banner(screen));
        assertEquals("Invalid user id or password",
                ((android.widget.TextView) screen.findViewById(R.id.notification_view_message)).getText().toString());
        // The loading indicator must be gone once the fault is shown.
        assertFalse(loading(screen));
        assertFalse(UserSession.isActive());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void managedUserIdIsShownLockedAndSignsIn() {
        // The user id is managed before any screen opens, so the credentials screen sees it when
        // it is built.
        manage("userid", "bob");
        LoginCredentialsActivity screen = credentials();
        assertEquals("bob", ((android.widget.TextView) screen.findViewById(R.id.userid)).getText().toString());
        assertFalse(screen.findViewById(R.id.userid).isEnabled());
        // Only the user id is locked; the password stays editable.
        assertTrue(screen.findViewById(R.id.password).isEnabled());
        type(screen, R.id.password, "secret2");
        tap(screen, R.id.login_button);
        started(VxMainListActivity.class);
        assertEquals("bob", Config.userid);
    }
}
