/*
 * Tests Print Release with node jobs on, where the main menu row first asks for a pull printer,
 * either from the printer list or by a QR scan, and then opens the node job list for a queue with
 * the printer attached. Each test starts a print server with alice signed in through
 * ReleaseFixture and queues jobs on it. It drives the screens by handing each started intent back
 * to the menu as a result, and stops the server afterwards. The first test follows a job all the
 * way into the pull printer's queue. The second checks that two queues with jobs send the user
 * through the queue list first.
 */
package com.prilavio.vpsxprint.release;

import static com.prilavio.vpsxprint.release.ReleaseFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.NodeJobListActivity;
import com.prilavio.vpsxprint.screens.QRCodeActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.screens.VxPpqListActivity;
import com.prilavio.vpsxprint.screens.VxPrinterListActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.printserver.PrintServer;
import standin.printserver.PrinterOps;

/** Job 3: node jobs, the pull printer chosen from the list or by QR code, released at that printer. */
@RunWith(RobolectricTestRunner.class)
public class NodeJobsTest {
    /**
     * Assigned by signedIn at the start of each test and stopped in stop, so no server outlives
     * its test; it stays null if a test fails before starting one.
     */
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    @Test
    public void pullPrinterFromTheListThenTheQueueWithJobsReleasedThere() throws Exception {
        server = signedIn(true);
        job(server, "TeamQueue", "OUTPUT", "node.pdf");
        VxMainListActivity menu = mainMenu();
        tapRow(menu, R.string.PrintRelease);
        Intent pick = next(menu);
        assertEquals(VxPrinterListActivity.class.getName(), pick.getComponent().getClassName());
        // Result code 1 carries the chosen pull printer under "mxPrinter"; with only TeamQueue
        // holding jobs, the menu goes straight on to that queue's node job list.
        shadowOf(menu).receiveResult(pick, 1, new Intent().putExtra("mxPrinter", printer("Lobby-MFP")));

        Intent jobs = next(menu);
        assertEquals(NodeJobListActivity.class.getName(), jobs.getComponent().getClassName());
        // The queue arrives as "PpqPrinter" here, unlike the plain job list, which takes
        // "mxPrinter".
        assertEquals("TeamQueue", jobs.<VxPrinter>getParcelableExtra("PpqPrinter").name);
        NodeJobListActivity screen = open(NodeJobListActivity.class, jobs);
        // Waiting for one row also measures and lays out the list, so tapRow can find the row by
        // its text.
        RecyclerView list = waitRows(screen, R.id.job_list, 1);
        tapRow(list, "node.pdf");
        screen.findViewById(R.id.release_button).performClick();
        // The list empties once the release is done; only then is the printer's queue checked.
        waitRows(screen, R.id.job_list, 0);
        // The released job is now the first entry in the pull printer's queue on the server.
        assertEquals("node.pdf", PrinterOps.queue(server, "Lobby-MFP").get(0).str("name"));
    }

    @Test
    public void pullPrinterByQrCodeWithTwoQueuesOpensTheQueueList() throws Exception {
        server = signedIn(true);
        // With QR selection on, the same menu row starts the scanner instead of the printer list.
        VxApplication.getUserSession().mxSysInfo.qrcodePrinterSelection = true;
        job(server, "MyQueue", "OUTPUT", "one.pdf");
        job(server, "TeamQueue", "OUTPUT", "two.pdf");
        VxMainListActivity menu = mainMenu();
        tapRow(menu, R.string.PrintRelease);
        Intent scan = next(menu);
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(menu).receiveResult(scan, 6, null);   // camera permission just granted: the scanner opens again
        scan = next(menu);
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned value under "qrCodeValue" leads to the pull printer Lobby-MFP, as the
        // "PullPrinter" check below shows.
        shadowOf(menu).receiveResult(scan, 4, new Intent().putExtra("qrCodeValue", "PRN-0003"));

        Intent queues = next(menu);
        assertEquals(VxPpqListActivity.class.getName(), queues.getComponent().getClassName());
        VxPpqListActivity ppqList = open(VxPpqListActivity.class, queues);
        // Two queues with jobs give two rows, and tapping TeamQueue starts its node job list.
        tapRow(waitRows(ppqList, R.id.ppq_list, 2), "TeamQueue");
        Intent jobs = next(ppqList);
        assertEquals(NodeJobListActivity.class.getName(), jobs.getComponent().getClassName());
        // On this path the printer picked by the scan travels as "PullPrinter".
        assertEquals("Lobby-MFP", jobs.<VxPrinter>getParcelableExtra("PullPrinter").name);
        // Only TeamQueue's own job is listed, not the one in MyQueue.
        waitRows(open(NodeJobListActivity.class, jobs), R.id.job_list, 1);
    }
}
