/*
 * Tests the Print Release row of the main menu with node jobs off. The number of queues holding
 * jobs decides the next screen: one queue opens its job list directly, and several open the queue
 * list. An empty reply, a dropped session and a reply without any list each leave the user on the
 * menu with a message.
 */
package com.prilavio.vpsxprint.release;

import static com.prilavio.vpsxprint.release.ReleaseFixture.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.VxJobListActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.screens.VxPpqListActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.printserver.PrintServer;

/** Job 1: Print Release from the main menu, node jobs off. */
@RunWith(RobolectricTestRunner.class)
public class PrintReleaseTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    @Test
    public void oneQueueOpensItsJobsSeveralOpenTheQueueList() throws Exception {
        // false turns node jobs off, so the plain job list is used rather than the node job list.
        server = signedIn(false);
        VxMainListActivity menu = mainMenu();
        job(server, "TeamQueue", "RETAINED", "kept.pdf");
        tapRow(menu, R.string.PrintRelease);
        Intent jobs = next(menu);
        assertEquals(VxJobListActivity.class.getName(), jobs.getComponent().getClassName());
        // The queue's type is passed on as "jobQueueType", so the job list opens on retained jobs
        // here.
        assertEquals("TeamQueue", jobs.<VxPrinter>getParcelableExtra("mxPrinter").name);
        assertEquals(PrintRelease.QueueType.RETAINED.value, jobs.getIntExtra("jobQueueType", -1));

        // A second queue with jobs changes what the same menu row does.
        job(server, "MyQueue", "OUTPUT", "report.pdf");
        tapRow(menu, R.string.PrintRelease);
        Intent queues = next(menu);
        assertEquals(VxPpqListActivity.class.getName(), queues.getComponent().getClassName());
        VxPpqListActivity list = open(VxPpqListActivity.class, queues);
        // Both queues appear as rows.
        waitRows(list, R.id.ppq_list, 2);
    }

    @Test
    public void noJobsAndInvalidSessionShowTheirMessages() throws Exception {
        server = signedIn(false);
        VxMainListActivity menu = mainMenu();
        tapRow(menu, R.string.PrintRelease);
        // The test polls for the message rather than checking right away.
        waitShows(menu, R.string.NoJobsAvailable);

        // Dropping every session on the server makes the next request fail as an invalid session.
        server.sessions.clear();
        tapRow(menu, R.string.PrintRelease);
        waitShows(menu, R.string.InvalidSessionID);

        // a reply with no list at all is no jobs too
        server.op("MxPrinterList", r -> null);
        tapRow(menu, R.string.PrintRelease);
        waitShows(menu, R.string.NoJobsAvailable);
    }
}
