/*
 * Runs the untrusted-certificate path against an HTTPS PrintServer. A LogonOptions call is refused
 * with fault type 1 and certificateError set, and a dialog on the current activity asks the user.
 * Pressing its positive button turns validation off with a timer, so the same call then succeeds.
 * The connect-screen test reaches the same dialog through the URL field and the connect button.
 * With systemOptValidateCertificate set, the dialog has no negative button and requests stay
 * refused.
 */
package com.prilavio.vpsxprint.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.login.LoginFixture;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginCredentialsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.printserver.PrintServer;

/** Job 6: a server whose certificate is not trusted: refused, then accepted by the user (asked on the connect screen), never when forced. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private PrintServer server;
    private Application app;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A network is reported first, so the connection status can reflect the certificate error
        // rather than Offline.
        TestSupport.reportNetwork();
        // Config's fields outlive a test in this JVM: start from the defaults
        Config.validateCertificate = true;
        Config.systemOptValidateCertificate = false;
        server = TestSupport.startHttpsServer();
    }

    @After
    public void stop() { server.stop(); }

    /**
     * True only when both hold: fault type "1" and certificateError set on the session. A refusal
     * of another type, or a flag left set by an earlier call while the fault differs, gives false.
     */
    private boolean refused() {
        return "1".equals(TestSupport.call(new LogonOptions()).vxFaultItem.faultType)
                && Boolean.TRUE.equals(VxApplication.getUserSession().certificateError);
    }

    @Test
    public void untrustedUntilTheUserContinues() {
        // a screen joins as the current activity, which hosts the dialog
        Activity screen = Robolectric.buildActivity(LoginConnectActivity.class).setup().get();
        assertEquals(screen, ((VxApplication) VxApplication.application).getCurrentActivity());

        assertTrue(refused());
        // A refused certificate shows as its own status, not as Offline.
        assertEquals(app.getString(R.string.UnableToVerifyConnection), VxApplication.getCurrentConnectionStatus());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the Config checks read the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Config.validateCertificate);
        // Accepting must also start a timer above zero, not only clear the flag.
        assertTrue(Config.validateCertificateTimer > 0);

        // The same request again: an empty fault type, a cleared error flag and stored
        // logonOptions show the server is now accepted.
        assertEquals("", TestSupport.call(new LogonOptions()).vxFaultItem.faultType);
        assertFalse(VxApplication.getUserSession().certificateError);
        assertNotNull(VxApplication.getUserSession().logonOptions);
    }

    @Test
    public void connectScreenAsksAndConnectsAfterContinue() {
        LoginConnectActivity connect = Robolectric.buildActivity(LoginConnectActivity.class).setup().get();
        ((EditText) connect.findViewById(R.id.mobile_connector_url)).setText(server.url());
        connect.findViewById(R.id.connect_button).performClick();
        // The dialog appears some time after the click, so the test polls for it rather than
        // reading it at once.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the user has accepted, a second connect must go on to start the credentials
        // screen, which LoginFixture.started checks.
        connect.findViewById(R.id.connect_button).performClick();
        LoginFixture.started(LoginCredentialsActivity.class);
    }

    @Test
    public void systemOptionForcesValidation() {
        // Only built, not kept: the activity must be current to host the dialog.
        Robolectric.buildActivity(LoginConnectActivity.class).setup();
        Config.systemOptValidateCertificate = true;
        // validateCertificate false would mean "accepted", so this shows the system option
        // overrides it.
        Config.validateCertificate = false;
        assertTrue(refused());
        assertEquals(app.getString(R.string.UnableToVerifyConnection), VxApplication.getCurrentConnectionStatus());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Under the system option the user is given no way to continue; the positive button only
        // closes the dialog, and the second refused() shows the refusal still holds.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(refused());
    }
}
