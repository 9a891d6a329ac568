/*
 * Drives the guest sign-in screens under Robolectric against a PrintServer that is started before
 * each test and stopped after it. The first test walks a guest from the connect screen through
 * registration and e-mailed authentication to the main list. The second preloads an expired guest
 * and checks that a new registration is offered instead of a logon. Both tests share state through
 * static Config fields, set before the first screen opens and read back at the end; the steps
 * between screens use the statically imported LoginFixture helpers.
 */
package com.prilavio.vpsxprint.login;

import static com.prilavio.vpsxprint.login.LoginFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.UserSession;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginGuestActivity;
import com.prilavio.vpsxprint.session.login.LoginGuestAuthActivity;
import com.prilavio.vpsxprint.session.login.LoginGuestRegActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 4: a guest registers, authenticates with the e-mailed code and logs on; an expired guest registers again. */
@RunWith(RobolectricTestRunner.class)
public class LoginGuestTest {
    /**
     * Guest id typed at registration; it must come back on the authentication screen and stay in
     * Config.guestId after registering again.
     */
    private static final String GUEST = "visitor@example.org";
    /**
     * A new server for every test, so mailed codes and the request log from one test never reach
     * another.
     */
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void registerAuthenticateAndLogOn() {
        // Set before the connect screen is created; with it on, the test expects the connect
        // screen to hand on to guest registration.
        Config.guestLogin = true;
        ActivityController<LoginConnectActivity> connect = open(LoginConnectActivity.class, routeToLogin());
        ActivityController<LoginGuestRegActivity> reg = next(connect, LoginGuestRegActivity.class);
        // the server asks for a registration code
        assertEquals(View.VISIBLE, reg.get().findViewById(R.id.registration_code).getVisibility());
        type(reg.get(), R.id.guest_id, GUEST);
        tap(reg.get(), R.id.register_button);
        // Registering the bare id does not finish registration: the banner must switch to the
        // prompt for a registration code first.
        TestSupport.waitFor(() -> string(R.string.EnterRegistrationCode).equals(banner(reg.get())));
        // a wrong code, refused while the screen is in the background: the spinner is gone on return
        type(reg.get(), R.id.registration_code, "wrong-code");
        tap(reg.get(), R.id.register_button);
        // Pausing right after the tap means the refusal of the wrong code is handled while the
        // screen is in the background; the spinner must already be gone when it resumes.
        reg.pause();
        TestSupport.waitFor(() -> !loading(reg.get()));
        reg.resume();
        // SignInOps.REGISTRATION_CODE is the code the server accepts, so this third tap completes
        // registration.
        type(reg.get(), R.id.registration_code, SignInOps.REGISTRATION_CODE);
        tap(reg.get(), R.id.register_button);
        TestSupport.waitFor(() -> string(R.string.CheckEmailForAuthCode).equals(banner(reg.get())));
        // guestPending marks a registered but not yet authenticated guest; it must be cleared
        // again by the end of the test.
        assertTrue(Config.guestPending);

        ActivityController<LoginGuestAuthActivity> auth = next(reg, LoginGuestAuthActivity.class);
        assertEquals(GUEST, ((TextView) auth.get().findViewById(R.id.guest_id)).getText().toString());
        // mailedCode reads the code the server recorded for this guest, so the test never needs a
        // mailbox.
        type(auth.get(), R.id.authentication_code, TestSupport.mailedCode(server, GUEST));
        tap(auth.get(), R.id.authenticate_button);

        next(auth, LoginGuestActivity.class);
        started(VxMainListActivity.class);
        assertTrue(UserSession.isActive());
        assertTrue(Config.guestAuthenticated);
        assertFalse(Config.guestPending);
    }

    @Test
    public void expiredRegistrationOffersToRegisterAgain() {
        // Config describes a guest who has already authenticated but whose expire date has passed,
        // so no registration screens run before LoginGuestActivity.
        Config.guestId = GUEST;
        Config.guestLogin = true;
        Config.guestAuthenticated = true;
        Config.guestExpireDate = "2020-01-31T12:00:00.000";
        open(LoginGuestActivity.class, intent(LoginGuestActivity.class));
        // The latest dialog is the one the guest screen raised when it opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.RegisterAgain), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(LoginGuestRegActivity.class);
        // Registering again keeps the guest id but drops the authenticated flag.
        assertEquals(GUEST, Config.guestId);
        assertFalse(Config.guestAuthenticated);
        // The server log proves that the expired guest never sent a logon request.
        assertFalse(server.log.contains("request GuestLogon"));
    }
}
