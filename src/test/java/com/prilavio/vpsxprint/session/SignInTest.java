/*
 * Signs in with user id and password against a PrintServer and checks what the session learns.
 * LogonOptions marks the server as available with guest login offered. VxLogon makes the session
 * active, and MxSystemInfo, with floorPlans switched off on the server, fills mxSysInfo and
 * serverInfo, sets the best PRINTER_LIST_6 version and broadcasts NOTIFY_MXSYSINFO_UPDATED. A
 * wrong password gives fault type 5 with its message and leaves the session inactive, so a later
 * MxSystemInfo is refused with fault type 2.
 */
package com.prilavio.vpsxprint.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.requests.VxLogon;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.requests.VxTrid;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.printserver.PrintServer;

/** Job 2: sign in with user id and password, then system info; a wrong password leaves the session inactive. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void logonThenSystemInfo() {
        LogonOptions options = new LogonOptions();
        TestSupport.call(options);
        assertTrue(UserSession.isServerxAvailable());
        assertTrue(VxApplication.getUserSession().logonOptions.guestAvailable);

        Config.userid = "alice";
        Config.password = "secret1";
        assertEquals("", TestSupport.call(new VxLogon()).vxFaultItem.faultType);
        assertTrue(UserSession.isActive());
        // Both the method and the static field are checked, so the two must agree after logon.
        assertTrue(UserSession.isActive);

        // Switched off on the server before the call, so a false floorPlans below shows the app
        // takes the value from the reply.
        server.area(standin.printserver.SignInOps.class).systemInfo.set("floorPlans", false);
        assertEquals("", TestSupport.call(new MxSystemInfo()).vxFaultItem.faultType);
        MxSystemInfo info = VxApplication.getUserSession().mxSysInfo;
        assertTrue(info.printRelease && info.secureScan && info.orientation);
        assertFalse(info.floorPlans);
        assertEquals("8.2.0", info.displayVersion);
        assertEquals("4660", VxApplication.getUserSession().serverInfo.version);
        // System info must also choose the request version for the printer list, here 1.
        assertEquals(1, VxTrid.getTrid(VxTrid.Type.PRINTER_LIST_6).bestVersion);
        // The broadcast is what the receiver checked in AppStartTest listens for.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MxSystemInfo.NOTIFY_MXSYSINFO_UPDATED.equals(i.getAction())));
    }

    @Test
    public void wrongPasswordGivesTheFault() {
        Config.userid = "alice";
        Config.password = "wrong";
        VxResponse response = TestSupport.call(new VxLogon());
        assertEquals("5", response.vxFaultItem.faultType);
        assertEquals("Invalid user id or password", response.vxFaultItem.faultString);
        assertFalse(UserSession.isActive());
        // without a session the server refuses system info
        assertEquals("2", TestSupport.call(new MxSystemInfo()).vxFaultItem.faultType);
    }
}
