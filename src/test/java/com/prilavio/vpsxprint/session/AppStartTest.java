/*
 * Checks under Robolectric that the manifest starts a VxApplication with its user session, secure
 * scan, device id and system-info receiver in place. It then walks the connection status through
 * its states: the upper-cased Offline string at start, TapToSignin once a network is reported,
 * TapToAuthenticate while a guest login is pending, and the upper-cased Online string after a
 * logon to a started PrintServer.
 */
package com.prilavio.vpsxprint.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.requests.VxLogon;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.printserver.PrintServer;

/** Job 1: the application starts as the manifest makes it and reports the connection status. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private PrintServer server;

    /**
     * Runs once for the class, before the application handles any request in a test.
     */
    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    @Test
    public void startsOfflineThenTapToSignInThenOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VxApplication);
        assertNotNull(VxApplication.getUserSession());
        assertNotNull(VxApplication.getSecureScan());
        assertNotNull(VxApplication.getMobileDeviceUserInfo().deviceId);
        // The receiver for system-info updates must already be registered when the application
        // starts, before any sign-in.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(MxSystemInfo.NOTIFY_MXSYSINFO_UPDATED)));
        // The status is compared with the upper-cased resource string, so the case of the string
        // must match too.
        assertEquals(app.getString(R.string.Offline).toUpperCase(), VxApplication.getCurrentConnectionStatus());

        // Reporting a network must both broadcast the refresh-message action and move the status
        // away from Offline.
        TestSupport.reportNetwork();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.prilavio.vpsxprint.intune.NOTIFY_REFRESH_MESSAGE_VIEW".equals(i.getAction())));
        assertEquals(app.getString(R.string.TapToSignin), VxApplication.getCurrentConnectionStatus());
        // Both guest flags are set to reach TapToAuthenticate.
        Config.guestLogin = true;
        Config.guestPending = true;
        assertEquals(app.getString(R.string.TapToAuthenticate), VxApplication.getCurrentConnectionStatus());
        // Config's fields are static and outlive the test, so guestLogin is put back before the
        // user-id logon below.
        Config.guestLogin = false;

        server = TestSupport.startServer();
        Config.userid = "alice";
        Config.password = "secret1";
        TestSupport.call(new VxLogon());
        assertEquals(app.getString(R.string.Online).toUpperCase(), VxApplication.getCurrentConnectionStatus());
    }
}
