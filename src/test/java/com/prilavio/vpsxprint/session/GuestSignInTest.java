/*
 * Takes a guest through registration, authentication with the mailed code, and logon against a
 * PrintServer, checking a fault at each step on the way: a wrong registration code, a logon before
 * authenticating, and a wrong authentication code. A correct authentication must leave
 * Config.guestExpireDate more than 29 days ahead. The second test shows that an unknown guest id
 * is refused and leaves no session active.
 */
package com.prilavio.vpsxprint.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.requests.GuestAuthentication;
import com.prilavio.vpsxprint.requests.GuestLogon;
import com.prilavio.vpsxprint.requests.GuestRegistration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 4: a guest registers, authenticates with the e-mailed code and logs on; wrong codes give faults. */
@RunWith(RobolectricTestRunner.class)
public class GuestSignInTest {
    private static final String GUEST = "visitor@example.org";
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void registerAuthenticateLogon() throws Exception {
        GuestRegistration reg = new GuestRegistration();
        reg.guestId = GUEST;
        reg.code = "WRONG";
        // The first attempt uses a bad code; the same request object is then sent again with the
        // right one.
        assertEquals("Invalid registration code", TestSupport.call(reg).vxFaultItem.faultString);
        reg.code = SignInOps.REGISTRATION_CODE;
        assertEquals("", TestSupport.call(reg).vxFaultItem.faultType);
        // The code is read only after the successful registration, from what the server recorded
        // as mailed to GUEST.
        String code = TestSupport.mailedCode(server, GUEST);

        GuestLogon early = new GuestLogon();
        early.guestId = GUEST;
        // Registered but not yet authenticated is a state of its own, with its own fault text.
        assertTrue(TestSupport.call(early).vxFaultItem.faultString.contains("IS NOT AN AUTHENTICATED GUEST"));

        GuestAuthentication auth = new GuestAuthentication();
        auth.guestId = GUEST;
        // Picks a code that surely differs from the mailed one: "000000", unless that was mailed,
        // then "111111".
        auth.authenticationCode = "000000".equals(code) ? "111111" : "000000";
        assertEquals("Invalid authentication code", TestSupport.call(auth).vxFaultItem.faultString);
        auth.authenticationCode = code;
        assertEquals("", TestSupport.call(auth).vxFaultItem.faultType);
        // The expiry is read as UTC with milliseconds, e.g. "2030-01-31T12:00:00.000".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal avoids int overflow, as 29 × 86 400 000 = 2 505 600 000 ms is over 2
        // 147 483 647. A 30-day expiry passes; one under 29 days fails.
        assertTrue(f.parse(Config.guestExpireDate).getTime() > System.currentTimeMillis() + 29 * 86_400_000L);

        GuestLogon logon = new GuestLogon();
        logon.guestId = GUEST;
        assertEquals("", TestSupport.call(logon).vxFaultItem.faultType);
        assertTrue(UserSession.isActive());
    }

    @Test
    public void unknownGuestIsNotRegistered() {
        GuestLogon logon = new GuestLogon();
        logon.guestId = "nobody@example.org";
        assertTrue(TestSupport.call(logon).vxFaultItem.faultString.contains("IS NOT A REGISTERED GUEST"));
        assertFalse(UserSession.isActive());
    }
}
