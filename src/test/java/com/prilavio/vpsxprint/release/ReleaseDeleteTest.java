/*
 * Tests releasing and deleting jobs from the plain job list with node jobs off. Two jobs are
 * queued for alice in MyQueue. Releasing one removes it from the list and from alice's jobs on the
 * server and puts it on the printer's queue. Deleting the other, after confirming the dialog,
 * leaves alice with no jobs and the printer queue unchanged, and the list then shows its empty
 * message.
 */
package com.prilavio.vpsxprint.release;

import static com.prilavio.vpsxprint.release.ReleaseFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.screens.VxJobListActivity;
import com.prilavio.vpsxprint.screens.VxMainListActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import standin.printserver.PrintServer;
import standin.printserver.PrinterOps;

/** Job 2: a released job leaves the queue and reaches the printer; a deleted job is gone. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseDeleteTest {
    private PrintServer server;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @After
    public void stop() { if (server != null) server.stop(); }

    @Test
    public void releaseThenDelete() throws Exception {
        server = signedIn(false);
        job(server, "MyQueue", "OUTPUT", "a.pdf");
        job(server, "MyQueue", "OUTPUT", "b.pdf");
        VxMainListActivity menu = mainMenu();
        tapRow(menu, R.string.PrintRelease);
        // With a single queue holding jobs, the menu opens that queue's job list straight away.
        VxJobListActivity jobs = open(VxJobListActivity.class, next(menu));
        RecyclerView list = waitRows(jobs, R.id.job_list, 2);

        // Tapping a row selects the job that the release button acts on.
        tapRow(list, "a.pdf");
        jobs.findViewById(R.id.release_button).performClick();
        list = waitRows(jobs, R.id.job_list, 1);
        assertEquals("a.pdf", PrinterOps.queue(server, "MyQueue").get(0).str("name"));
        // Only b.pdf is left among alice's jobs on the server.
        assertEquals(1, server.jobs.get("alice").size());

        tapRow(list, "b.pdf");
        // Delete asks first; the positive button of the dialog it shows confirms.
        jobs.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(jobs, R.id.job_list, 0);
        assertTrue(server.jobs.get("alice").isEmpty());
        // Deleting does not touch the printer queue, which still holds only the released job.
        assertEquals(1, PrinterOps.queue(server, "MyQueue").size());
        waitShows(jobs, R.string.NoJobsAvailable);
    }
}
