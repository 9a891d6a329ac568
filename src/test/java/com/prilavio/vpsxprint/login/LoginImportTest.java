/*
 * Checks where a document handed to the connect screen ends up once the user signs in.
 * signInWithDocument passes the document and a copy count to the connect screen, moves on to the
 * credentials screen and logs in against a per-test PrintServer. Without the secure scan licence
 * the main list is started with the document to print, and the routing no longer holds it. With
 * the licence, a dialog asks whether to print or scan, and the chosen branch sets a different
 * extra on the Intent that starts the main list.
 */
package com.prilavio.vpsxprint.login;

import static com.prilavio.vpsxprint.login.LoginFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;
import com.prilavio.vpsxprint.session.login.LoginCredentialsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.printserver.PrintServer;

/** Job 5: a document handed to the connect screen goes to print or scan after sign-in, as importPrompt decides. */
@RunWith(RobolectricTestRunner.class)
public class LoginImportTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void start() throws Exception { server = TestSupport.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** Hands report.pdf to the connect screen (as the file-incoming screen does) and signs in. */
    private void signInWithDocument() {
        VxDocument document = new VxDocument();
        document.name = "report.pdf";
        // Uses the same extras as the print service hands on, mxDocument and printCopies; two
        // copies let the test see the count survive sign-in.
        Intent intent = intent(LoginConnectActivity.class).putExtra("mxDocument", document).putExtra("printCopies", 2);
        ActivityController<LoginConnectActivity> connect = open(LoginConnectActivity.class, intent);
        TextView shown = connect.get().findViewById(R.id.login_info_view_detail);
        // Before sign-in, the connect screen names the pending document in its detail line.
        assertEquals("report.pdf", shown.getText().toString());
        LoginCredentialsActivity screen = next(connect, LoginCredentialsActivity.class).get();
        type(screen, R.id.userid, "alice");
        type(screen, R.id.password, "secret1");
        tap(screen, R.id.login_button);
    }

    @Test
    public void withoutScanLicenceTheDocumentGoesToPrint() {
        signInWithDocument();
        // The filter skips any start of the main list that does not carry the document to print.
        Intent print = started(VxMainListActivity.class, i -> i.hasExtra("PrintDocument"));
        assertEquals("report.pdf", ((VxDocument) print.getParcelableExtra("PrintDocument")).name);
        assertEquals(2, print.getIntExtra("printCopies", 0));
        // After being handed on, the document is cleared from the routing, so a later sign-in does
        // not send it again.
        assertNull(VxApplication.getUserSession().loginRouting.getPrintDocument());
    }

    @Test
    public void withScanLicenceTheUserChoosesScan() {
        // Set before sign-in so that the licence is already known when the routing decides.
        VxApplication.getSecureScan().licensed = true;
        signInWithDocument();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.PrintOrScanDocument), ((TextView) choice.findViewById(android.R.id.message)).getText().toString());
        // In this dialog the negative button is the scan choice, as the ScanDocument extra below
        // shows.
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent scan = started(VxMainListActivity.class, i -> i.hasExtra("ScanDocument"));
        assertEquals("report.pdf", ((VxDocument) scan.getParcelableExtra("ScanDocument")).name);
    }
}
