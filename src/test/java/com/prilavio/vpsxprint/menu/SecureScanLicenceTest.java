/*
 * Drives the Secure Scan row of the main menu against a print server that refuses every licence
 * request, from three starting states: no licences left, a licence still to be requested, and a
 * device already marked licensed. Each test starts a server, gives its system info a Secure Scan
 * server, signs in and builds the main list afresh. The checks read which dialog or message
 * appears and which requests reach the server log. They also confirm that no further activity is
 * started, so the user stays on the menu.
 */
package com.prilavio.vpsxprint.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.securescan.VxSecureScan;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.printserver.PrintServer;
import standin.printserver.SignInOps;

/** Job 6: the Secure Scan row checks the licence with the stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class SecureScanLicenceTest {
    /**
     * Started anew for each test and stopped in stop(); its log holds one line per request
     * received, beginning "request " and the operation name.
     */
    private PrintServer server;
    private VxMainListActivity menu;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        // Gives the system info the server reports a Secure Scan server entry; it is set before
        // MenuFixture.signIn runs.
        server.area(SignInOps.class).systemInfo.set("secureScanServer", "127.0.0.1");
        MenuFixture.signIn(server);
        // Marks the overlay permission as already requested before the menu activity is built.
        Config.overlayPermissionRequested = true;
        menu = Robolectric.buildActivity(VxMainListActivity.class).setup().get();
    }

    @After
    public void stop() { server.stop(); }

    /**
     * Taps the row, then waits until the latest dialog is both an AlertDialog and showing, because
     * the dialog comes from the licence check rather than from the tap itself.
     */
    private AlertDialog tapSecureScan() {
        MenuFixture.tap(menu.findViewById(R.id.main_list_view), "Secure Scan");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * AlertDialog offers no getter for its title, so the text is read from appcompat's alertTitle
     * view; this throws if the dialog has no title view.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * A prefix match on "request " plus op, so it also matches any longer operation name that
     * begins with op.
     */
    private boolean asked(String op) {
        return server.log.stream().anyMatch(line -> line.startsWith("request " + op));
    }

    @Test
    public void noLicencesLeftShowsTheDialogAndRefreshesTheUserInfo() {
        AlertDialog dialog = tapSecureScan();
        assertEquals("Licence limit reached", title(dialog));
        // Emptied so that asked() only sees requests made after the positive button is clicked.
        server.log.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> asked("MobileDeviceUserInfo"));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void requestedLicenceIsRefused() {
        VxSecureScan scan = VxApplication.getSecureScan();
        // With the system licence available and a limit of 5, the row offers to request a licence
        // instead of showing the limit dialog.
        scan.systemLicAvailable = true;
        scan.maxRefCount = 5;
        AlertDialog dialog = tapSecureScan();
        assertEquals("Device not licensed", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> asked("MobileDeviceLicAdd"));
        // Gives work queued after the request a chance to run before the checks below.
        TestSupport.waitFor(() -> true);
        assertNull(shadowOf(menu).getNextStartedActivity());
        // The refused request leaves the device unlicensed.
        assertFalse(scan.licensed);
    }

    @Test
    public void licensedDeviceIsValidatedAndRefused() {
        VxSecureScan scan = VxApplication.getSecureScan();
        // Starting as licensed, the tap goes straight to validation and no AlertDialog is awaited;
        // the refusal appears as a message in the activity's window.
        scan.licensed = true;
        MenuFixture.tap(menu.findViewById(R.id.main_list_view), "Secure Scan");
        TestSupport.waitFor(() -> MenuFixture.texts(menu.getWindow().getDecorView()).contains("Secure Scan licence is not valid"));
        assertTrue(asked("MobileDeviceLicValidate"));
        // The licensed flag is cleared after the refusal, not at once, so it is awaited rather
        // than asserted.
        TestSupport.waitFor(() -> !scan.licensed);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
