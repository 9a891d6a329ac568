/*
 * Checks the printer detail screen. The test opens the print screen with "Office-Color" and waits
 * for the printer's status image. It then long-presses the printer row and checks that the started
 * intent targets PrinterDetailActivity. Finally it builds that screen from the intent and checks
 * that each expected row text is visible. The 800dp screen height lets every row be seen without
 * scrolling.
 */
package com.prilavio.vpsxprint.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.PrintActivity;
import com.prilavio.vpsxprint.screens.PrinterDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.printserver.PrintServer;

/** Job 4: a long press on the printer shows its details (on a phone-sized screen, so that all rows fit unscrolled). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h800dp")
public class PrinterDetailTest {
    static { TestSupport.installKeyStore(); }

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        server = PrintFixture.signedIn("alice", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void longPressShowsNameVpsidStatusAndProperties() throws Exception {
        Config.setDefaultPrinter("Office-Color");
        PrintActivity print = PrintFixture.printScreen(PrintFixture.document("a.txt", "a".getBytes())).get();
        TestSupport.waitFor(() -> ((ImageView) print.findViewById(R.id.printer_status_image)).getDrawable() != null);

        print.findViewById(R.id.printer_layout).performLongClick();
        // getNextStartedActivity is used because the long press starts the detail screen without
        // asking for a result.
        Intent detail = shadowOf(print).getNextStartedActivity();
        assertEquals(PrinterDetailActivity.class.getName(), detail.getComponent().getClassName());
        PrinterDetailActivity screen = Robolectric.buildActivity(PrinterDetailActivity.class, detail).setup().get();
        // Settling runs pending main-looper work, so the rows are filled in before their
        // visibility is checked.
        PrintFixture.settle(50);
        // The expected rows mix literal values from the server with capability labels read from
        // the screen's own resources, so the labels match whatever strings the app ships.
        for (String row : new String[]{"Office-Color", "VPS1", "Colour laser, first floor", "Ready",
                screen.getString(R.string.Color), screen.getString(R.string.TwoSided), screen.getString(R.string.Staple), "Floor 1"}) {
            // The row text is the assertion message, so a failure names the row that is missing.
            assertTrue(row, PrintFixture.shows(screen, row));
        }
    }
}
