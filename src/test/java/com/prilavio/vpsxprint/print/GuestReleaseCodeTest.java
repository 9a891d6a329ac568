/*
 * Checks that a guest who prints to the personal queue "MyQueue" sees a dialog showing the same
 * release code the server logged for the job. Each test gets a new server with a guest session
 * from setUp, and tearDown stops it. The test waits for the printer status image before it taps
 * print. It then reads the code out of the server log and compares it with the dialog's message
 * text.
 */
package com.prilavio.vpsxprint.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.PrintActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.printserver.PrintServer;

/** Job 6: a guest printing to a personal print queue is shown the release code from the server. */
@RunWith(RobolectricTestRunner.class)
public class GuestReleaseCodeTest {
    static { TestSupport.installKeyStore(); }

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        server = PrintFixture.signedIn("guest@example.com", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guestPrintToPersonalQueueShowsReleaseCode() throws Exception {
        Config.setDefaultPrinter("MyQueue");
        PrintActivity print = PrintFixture.printScreen(PrintFixture.document("ticket.txt", "ticket".getBytes())).get();
        // Print is tapped only once the status image has a drawable, which these tests use as the
        // sign that the printer's data has come back from the server.
        TestSupport.waitFor(() -> ((ImageView) print.findViewById(R.id.printer_status_image)).getDrawable() != null);
        print.findViewById(R.id.print_circle_button).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        String logged = server.log.stream().filter(l -> l.startsWith("guest release code ")).findFirst().orElseThrow();
        // The log line has the form "guest release code <code>", so the fixed words fill indexes 0
        // to 2 and the code is at index 3 of the space split.
        String code = logged.split(" ")[3];
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(code, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        List<PrintServer.Obj> queue = server.jobs.get("guest@example.com");
        assertEquals("MyQueue", queue.get(0).str("printer"));
        // Unlike an ordinary print, which finishes the screen, the print screen stays open while
        // the release code dialog is showing.
        assertTrue(!print.isFinishing());
    }
}
