/*
 * Checks the two ways a scan session ends. Leaving the job list, by Back or by the toolbar's up
 * arrow, ends the session on the server. A session the server refuses, or one that lapses while
 * the list is hidden, shows a message and sends the user back to the main menu.
 */
package com.prilavio.vpsxprint.securescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.scan.ScanFixture;
import com.prilavio.vpsxprint.screens.VxMainListActivity;
import com.prilavio.vpsxprint.securescan.screens.JobListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Issue 9, job 4: the scan session ends when the user leaves; a lost session shows its message and goes back to the menu. */
@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest extends SecureScanFixture {
    @Test
    public void leavingTheJobListEndsTheSession() {
        JobListActivity list = jobList().get();
        // Opening the list made the server record a session, keyed by the app's secure-scan
        // session id and mapped to the signed-in user.
        assertEquals("alice", scan.sessions.get(VxApplication.getSecureScan().sessionId));
        list.onBackPressed();
        assertTrue(list.isFinishing());
        // The session is ended asynchronously, so the test waits until the server's session map is
        // empty.
        TestSupport.waitFor(() -> scan.sessions.isEmpty());

        // the toolbar's up arrow does what Back does
        JobListActivity again = jobList().get();
        // This second list opened a fresh session, which the up arrow ends in the same way.
        TestSupport.tapUp(again);
        assertTrue(again.isFinishing());
        TestSupport.waitFor(() -> scan.sessions.isEmpty());
    }

    @Test
    public void lostSessionShowsItsMessageAndReturnsToTheMainMenu() {
        // the scan server refuses a session: its message is shown and the list closes over the main menu
        scan.available = false;
        // The refused list finishes on its own, which is why jobList's wait also stops when the
        // screen is finishing.
        JobListActivity refused = jobList().get();
        settle();
        // Two 300 ms runs of the main looper pass the 500 ms delay.
        settle(); // the message is posted 500 ms later
        assertTrue(refused.isFinishing());
        assertEquals(List.of("The scan server is not available"), notifications());

        // the app's session lapsed while the list was in the background
        scan.available = true;
        ActivityController<JobListActivity> list = jobList();
        // Drops the app's session while the list is open; the resume that follows finds it invalid
        // and shows the InvalidSessionID dialog.
        VxApplication.getUserSession().resetSession();
        list.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.get().getString(R.string.InvalidSessionID),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button starts the main menu and finishes the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(VxMainListActivity.class.getName(), ScanFixture.next(list.get()).getComponent().getClassName());
        assertTrue(list.get().isFinishing());
    }
}
