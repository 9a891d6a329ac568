/*
 * Tests the print options screen for default printer "Office-Color". openOptions clicks the
 * options row and keeps the started intent, then builds PrintOptionsActivity from it. closeOptions
 * presses Back and hands the options screen's result code and intent back to the print screen by
 * hand. One test expands a row, redraws the screen and counts the item decorations on the nested
 * list. The other picks colour inline in the card rows, then switches displayVersion to RELEASE_4
 * to pick duplex through the selection list. It then prints and checks the options string on the
 * queued job. tearDown stops the server and sets displayVersion back to RELEASE_5, since the tests
 * change it through a static field.
 */
package com.prilavio.vpsxprint.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.screens.PrintActivity;
import com.prilavio.vpsxprint.screens.PrintOptionsActivity;
import com.prilavio.vpsxprint.screens.VxSelectionListActivity;
import com.prilavio.vpsxprint.session.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.printserver.PrintServer;
import standin.printserver.PrinterOps;

/** Job 2: the chosen printer's options are shown, changed inline and through the selection list, and printed with. */
@RunWith(RobolectricTestRunner.class)
public class PrintOptionsTest {
    static { TestSupport.installKeyStore(); }

    private PrintServer server;

    @Before
    public void setUp() throws Exception {
        server = PrintFixture.signedIn("alice", false);
    }

    @After
    public void tearDown() {
        server.stop();
        UserSession.displayVersion = UserSession.DisplayVersion.RELEASE_5;
    }

    /** Opens the options screen from the print screen; returns it and the intent that started it. */
    private PrintOptionsActivity openOptions(PrintActivity print, Intent[] started) {
        print.findViewById(R.id.print_options_layout).performClick();
        // started is a one-element array so that the caller keeps this intent: closeOptions needs
        // it to match the result to the request.
        started[0] = shadowOf(print).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PrintOptionsActivity.class, started[0]).setup().get();
    }

    private void closeOptions(PrintActivity print, Intent started, PrintOptionsActivity options) {
        options.onBackPressed();
        ShadowActivity shadow = shadowOf(options);
        // The result code and intent are whatever the options screen set before Back finished it,
        // and they go back to the print screen under the original request intent.
        shadowOf(print).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void anExpandedRowDrawnAgainHasOneDivider() throws Exception {
        Config.setDefaultPrinter("Office-Color");
        PrintActivity print = PrintFixture.printScreen(PrintFixture.document("memo.txt", "memo".getBytes())).get();
        TestSupport.waitFor(() -> ((ImageView) print.findViewById(R.id.printer_status_image)).getDrawable() != null);
        print.findViewById(R.id.print_options_layout).performClick();
        ActivityController<PrintOptionsActivity> options = Robolectric.buildActivity(PrintOptionsActivity.class,
                shadowOf(print).getNextStartedActivityForResult().intent).setup();
        // Clicking the "Color" label expands that row, which puts a nested recycler_view inside
        // it.
        PrintFixture.clickRow(options.get(), R.id.list_label, "Color");
        options.pause().resume();   // back on the screen: every row is drawn again
        PrintFixture.settle(50);
        RecyclerView rows = options.get().findViewById(R.id.recycler_view);
        RecyclerView expanded = null;
        // The loop checks every visible row for a nested recycler_view, and the last one found is
        // the one the test checks.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View inner = rows.getChildAt(i).findViewById(R.id.recycler_view);
            if (inner != null) expanded = (RecyclerView) inner;
        }
        // Exactly one decoration means drawing the row again did not add a second divider to the
        // nested list.
        assertEquals(1, expanded.getItemDecorationCount());
    }

    @Test
    public void changedOptionsGoWithTheUpload() throws Exception {
        Config.setDefaultPrinter("Office-Color");
        PrintActivity print = PrintFixture.printScreen(PrintFixture.document("memo.txt", "memo".getBytes())).get();
        TestSupport.waitFor(() -> ((ImageView) print.findViewById(R.id.printer_status_image)).getDrawable() != null);
        Intent[] started = new Intent[1];

        // inline (card rows): expand "Color" and pick its "Color" value
        PrintOptionsActivity options = openOptions(print, started);
        // The first click uses list_label to expand the "Color" row. The second uses label to pick
        // the value "Color" inside it, so the two ids tell the row apart from its value.
        PrintFixture.clickRow(options, R.id.list_label, "Color");
        PrintFixture.clickRow(options, R.id.label, "Color");
        closeOptions(print, started[0], options);
        // Once an option differs from the printer's defaults, the summary on the print screen
        // shows the Custom string.
        assertEquals(print.getString(R.string.Custom), ((android.widget.TextView) print.findViewById(R.id.print_options_selected)).getText().toString());

        // older rows: "Two-sided" opens the selection list
        UserSession.displayVersion = UserSession.DisplayVersion.RELEASE_4;
        options = openOptions(print, started);
        PrintFixture.clickRow(options, R.id.list_label, "Two-sided");
        // With RELEASE_4 rows, clicking "Two-sided" starts VxSelectionListActivity for a result.
        // The test builds that screen and passes its result back to the options screen itself.
        Intent pick = shadowOf(options).getNextStartedActivityForResult().intent;
        VxSelectionListActivity list = Robolectric.buildActivity(VxSelectionListActivity.class, pick).setup().get();
        PrintFixture.clickRow(list, R.id.selection_value, "Short edge");
        shadowOf(options).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        closeOptions(print, started[0], options);

        print.findViewById(R.id.print_circle_button).performClick();
        TestSupport.waitFor(print::isFinishing);
        // color=yes comes from the inline pick, duplex=short from "Short edge" in the list, and
        // orientation stays at auto. Compare the unchanged case in PrintTest, where the job
        // carries color=no and duplex=no.
        assertEquals("color=yes;duplex=short;orientation=auto", PrinterOps.queue(server, "Office-Color").get(0).str("options"));
    }
}
