/*
 * Opens LoginConnectActivity so there is a current screen, then calls
 * VxApplication.useridPasswordAlert and takes the newest dialog from ShadowDialog. The dialog must
 * be filled from Config.userid and Config.password. OK writes the trimmed fields back to Config,
 * and cancel writes nothing. mobileConnectorURL is emptied first so that opening the screen does
 * not connect anywhere.
 */
package com.prilavio.vpsxprint.login;

import static com.prilavio.vpsxprint.login.LoginFixture.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: the user id and password dialog over the current screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    private AlertDialog dialog;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void showDialog() {
        Config.userid = "alice";
        Config.password = "secret1";
        Config.mobileConnectorURL = "";
        open(LoginConnectActivity.class, intent(LoginConnectActivity.class)); // the current activity
        VxApplication.useridPasswordAlert();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fields are looked up in the dialog's own view tree.
     */
    private EditText field(int id) { return dialog.findViewById(id); }

    @Test
    public void prefilledAndOkSavesTrimmedValues() {
        assertEquals("alice", field(R.id.userid).getText().toString());
        assertEquals("secret1", field(R.id.password).getText().toString());
        // Surrounding spaces and a tab must be stripped, so "  bob " is saved as "bob" and "
        // secret2\t" as "secret2".
        field(R.id.userid).setText("  bob ");
        field(R.id.password).setText(" secret2\t");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so any work the button posted has run before Config is read.
        ShadowLooper.idleMainLooper();
        assertEquals("bob", Config.userid);
        assertEquals("secret2", Config.password);
    }

    @Test
    public void cancelSavesNothing() {
        // The name is typed but then cancelled, so Config must keep alice and secret1.
        field(R.id.userid).setText("mallory");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("alice", Config.userid);
        assertEquals("secret1", Config.password);
    }
}
