/*
 * Checks that the job list shows the server's jobs in server order and that a tap opens that job's
 * field list, carrying the job's id and showing its field titles in server order.
 */
package com.prilavio.vpsxprint.securescan;

import static org.junit.Assert.assertEquals;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.menu.MenuFixture;
import com.prilavio.vpsxprint.securescan.screens.JobFieldListActivity;
import com.prilavio.vpsxprint.securescan.screens.JobListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Issue 9, job 1: the scan server's jobs are listed once the session started; a tap opens the job's fields. */
@RunWith(RobolectricTestRunner.class)
public class JobListTest extends SecureScanFixture {
    @Test
    public void jobsAreListedAndATapOpensTheJobsFields() {
        JobListActivity list = jobList().get();
        assertEquals(List.of("Scan to e-mail", "Scan to archive"), MenuFixture.rows(list.findViewById(R.id.RecyclerView)));

        JobFieldListActivity fields = job(list, "Scan to archive").get();
        // The intent carries the job's id, not its title; the row "Scan to archive" maps to
        // "job-archive".
        assertEquals("job-archive", fields.getIntent().getStringExtra("JobID"));
        assertEquals(List.of("Cost centre", "Format", "Site", "Folder", "Keywords"),
                MenuFixture.rows(fields.findViewById(R.id.RecyclerView)));
    }
}
