/*
 * Tests the floor plan's two results through the ReleaseFixture helpers. A job "held.pdf" is first
 * queued on "MyQueue", then the test opens the main menu and taps the floor plan row twice. Each
 * time it feeds the floor plan's result back to the menu by hand. Result code 1 with
 * "Office-Color" must open the document list and save that printer as the most recent. Result code
 * 5 with "Lobby-MFP" must open the node job list with "MyQueue" as PpqPrinter and "Lobby-MFP" as
 * PullPrinter.
 */
package com.prilavio.vpsxprint.release;

import static com.prilavio.vpsxprint.release.ReleaseFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.DocumentListActivity;
import com.prilavio.vpsxprint.screens.NodeJobListActivity;
import com.prilavio.vpsxprint.screens.VxFloorPlanActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.printserver.PrintServer;

/** Job 5: a printer chosen on the floor plan to print opens the documents; one chosen to release runs print release there. */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    @Test
    public void printOpensDocumentsReleaseRunsPrintReleaseAtThePrinter() throws Exception {
        server = signedIn(true);
        job(server, "MyQueue", "OUTPUT", "held.pdf");
        VxMainListActivity menu = mainMenu();

        tapRow(menu, R.string.FloorPlan);
        Intent plan = next(menu);
        assertEquals(VxFloorPlanActivity.class.getName(), plan.getComponent().getClassName());
        // Result code 1 with a printer extra stands for choosing a printer to print to, and the
        // menu must then start the document list.
        shadowOf(menu).receiveResult(plan, 1, new Intent().putExtra("mxPrinter", printer("Office-Color")));
        assertEquals(DocumentListActivity.class.getName(), next(menu).getComponent().getClassName());
        assertEquals("Office-Color", VxPrinter.findMostRecentPrinter(VxPrinter.Type.NORMAL).name);

        tapRow(menu, R.string.FloorPlan);
        plan = next(menu);
        // Result code 5 stands for choosing a printer to release at. The node job list then gets
        // the personal queue and the printer at which to release the job.
        shadowOf(menu).receiveResult(plan, 5, new Intent().putExtra("mxPrinter", printer("Lobby-MFP")));
        Intent jobs = next(menu);
        assertEquals(NodeJobListActivity.class.getName(), jobs.getComponent().getClassName());
        assertEquals("MyQueue", jobs.<VxPrinter>getParcelableExtra("PpqPrinter").name);
        assertEquals("Lobby-MFP", jobs.<VxPrinter>getParcelableExtra("PullPrinter").name);
    }
}
