/*
 * Runs each kind of secure-scan field screen against the test server that the fixture signs into.
 * Each test opens a job's field list and then one field's screen, and enters, picks or resets a
 * value. It then checks the value both on the server, through serverValues, and in the row that
 * the field list shows. The last two tests replace the server's GetFieldValue operation, either to
 * return empty replies or to hold a reply back while the screen is left.
 */
package com.prilavio.vpsxprint.securescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.menu.MenuFixture;
import com.prilavio.vpsxprint.scan.ScanFixture;
import com.prilavio.vpsxprint.securescan.screens.EmailFieldActivity;
import com.prilavio.vpsxprint.securescan.screens.JobFieldListActivity;
import com.prilavio.vpsxprint.securescan.screens.ListFieldActivity;
import com.prilavio.vpsxprint.securescan.screens.SearchFieldActivity;
import com.prilavio.vpsxprint.securescan.screens.SearchResultsActivity;
import com.prilavio.vpsxprint.securescan.screens.SelectFieldActivity;
import com.prilavio.vpsxprint.securescan.screens.TreeFieldActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.printserver.ScanOps;

/** Issue 9, job 2: each kind of field sets its value on the scan server, and the value comes back to the job. */
@RunWith(RobolectricTestRunner.class)
public class JobFieldsTest extends SecureScanFixture {
    /**
     * Looks for the id among the job's fields first and then among each field's sub-lists, which
     * is where ids such as email.to sit. It returns the server's own list, so waitFor conditions
     * see later changes, and it throws an AssertionError naming any id it cannot find.
     */
    private List<String> serverValues(int job, String field) {
        for (ScanOps.FieldDef f : scan.jobs.get(job).fields) {
            if (f.id.equals(field)) return f.values;
            for (ScanOps.FieldDef l : f.lists) if (l.id.equals(field)) return l.values;
        }
        throw new AssertionError(field);
    }

    private static void enter(EditText input, String text, int action) {
        // Sets the text and then fires the editor action the way the keyboard's action key would,
        // followed by the waitFor step that the fixture also runs after starting or returning to a
        // screen.
        input.setText(text);
        input.onEditorAction(action);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void emailListEntriesAreEditedInTheirScreenAndReset() {
        // This job is job 0 on the server, so the e-mail lists are read with serverValues(0, ...).
        ActivityController<JobFieldListActivity> fields = job(jobList().get(), "Scan to e-mail");
        ActivityController<EmailFieldActivity> email = open(fields.get(), R.id.RecyclerView, "E-mail", EmailFieldActivity.class);
        assertEquals(List.of("To", "Cc", "Bcc"), MenuFixture.rows(email.get().findViewById(R.id.RecyclerView)));

        ListFieldActivity to = open(email.get(), R.id.RecyclerView, "To", ListFieldActivity.class).get();
        EditText input = to.findViewById(R.id.list_field_value);
        // any list's entry: plain text, and the message bar as on the other field screens
        assertEquals(to.getString(R.string.EnterValue), input.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType());
        assertEquals(VxApplication.getCurrentConnectionStatus(), ((TextView) to.findViewById(R.id.message_view_text)).getText().toString());
        enter(input, "bob@example.com", EditorInfo.IME_ACTION_DONE);
        enter(input, "carol@example.com", EditorInfo.IME_ACTION_DONE);
        // Tapping an existing entry selects it, so the next entry replaces it in place: the edited
        // entry stays first and the untouched one stays second.
        MenuFixture.tap(to.findViewById(R.id.RecyclerView), "bob@example.com");
        enter(input, "dave@example.com", EditorInfo.IME_ACTION_DONE);
        // The list reaches the server only when the screen is left, so the test waits for
        // finishing before it reads serverValues.
        to.onBackPressed();
        TestSupport.waitFor(to::isFinishing);
        assertEquals(List.of("dave@example.com", "carol@example.com"), serverValues(0, "email.to"));
        back(email);
        // A row with several values shows the first value and the number of the rest; two entries
        // give "(+1)".
        shows(email.get(), "To", "dave@example.com (+1)");

        // Reset is called directly with a null view. It clears both the row's shown value and the
        // list on the server.
        email.get().resetTapped(null);
        shows(email.get(), "To", "");
        assertEquals(List.of(), serverValues(0, "email.to"));

        // the scan server goes away: coming back to the screen shows the fault
        server.stop();
        // With the server stopped, returning to the screen makes the field values be requested
        // again, and the failure shows as a notification titled with the Error string.
        back(email);
        TestSupport.waitFor(() -> email.get().findViewById(R.id.notification_view_title) != null);
        assertEquals(email.get().getString(R.string.Error),
                ((TextView) email.get().findViewById(R.id.notification_view_title)).getText().toString());
    }

    @Test
    public void searchSelectAndTreeValuesComeBackToTheJob() {
        // This job is job 1 on the server, so its values are read with serverValues(1, ...).
        ActivityController<JobFieldListActivity> fields = job(jobList().get(), "Scan to archive");

        SearchFieldActivity search = open(fields.get(), R.id.RecyclerView, "Cost centre", SearchFieldActivity.class).get();
        enter(search.findViewById(R.id.editTextValue), "eng", EditorInfo.IME_ACTION_SEARCH);
        // The search screen started the results screen. Tapping the result named Engineering
        // stores the code CC-300, not the name.
        SearchResultsActivity results = start(ScanFixture.next(search), SearchResultsActivity.class).get();
        MenuFixture.tap(results.findViewById(R.id.recycler_view), "Engineering");
        TestSupport.waitFor(() -> serverValues(1, "costCentre").equals(List.of("CC-300")));
        search.onBackPressed();
        back(fields);

        SelectFieldActivity select = open(fields.get(), R.id.RecyclerView, "Site", SelectFieldActivity.class).get();
        // The site options load asynchronously, so the test waits for both rows before tapping
        // one.
        TestSupport.waitFor(() -> MenuFixture.rows(select.findViewById(R.id.recycler_view)).size() == 2);
        MenuFixture.tap(select.findViewById(R.id.recycler_view), "New York");
        TestSupport.waitFor(() -> serverValues(1, "site").equals(List.of("NYC")));
        back(fields);

        TreeFieldActivity tree = open(fields.get(), R.id.RecyclerView, "Folder", TreeFieldActivity.class).get();
        RecyclerView folders = tree.findViewById(R.id.RecyclerView);
        TestSupport.waitFor(() -> MenuFixture.rows(folders).contains("HR"));
        assertEquals(List.of("Finance", "HR"), MenuFixture.rows(folders));
        MenuFixture.tap(folders, "Finance");
        // Tapping a folder opens it only once the main looper has run on, and the list is then
        // rebuilt as a parent row "...", the opened folder and its children.
        settle();
        TestSupport.waitFor(() -> MenuFixture.rows(folders).contains("2024"));
        assertEquals(List.of("...", "Invoices", "2024"), MenuFixture.rows(folders));
        MenuFixture.tap(folders, "2024");
        settle();
        // The chosen folder is stored only when the tree closes, as its path from the root joined
        // with slashes.
        tree.onBackPressed();
        TestSupport.waitFor(() -> serverValues(1, "folder").equals(List.of("/Finance/2024")));
        back(fields);

        shows(fields.get(), "Cost centre", "CC-300");
        shows(fields.get(), "Site", "NYC");
        shows(fields.get(), "Folder", "/Finance/2024");
    }

    @Test
    public void anEmptyValueReplyLeavesTheEmailRowsEmpty() throws Exception {
        ActivityController<JobFieldListActivity> fields = job(jobList().get(), "Scan to e-mail");
        // The e-mail screen asks for each of its three lists (To, Cc and Bcc), so the latch opens
        // once all three requests have been answered with the empty reply.
        CountDownLatch asked = new CountDownLatch(3);
        server.op("securescan/GetFieldValue", r -> { // an empty reply
            if (r.str("fieldId").startsWith("email.")) asked.countDown();
            return null;
        });
        EmailFieldActivity email = open(fields.get(), R.id.RecyclerView, "E-mail", EmailFieldActivity.class).get();
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        // Gives the empty replies time to be handled before the row is checked, so the check
        // cannot pass early.
        Thread.sleep(300);
        shows(email, "To", "");
    }

    @Test
    public void backBeforeTheFolderValueArrivesClosesTheTree() {
        ActivityController<JobFieldListActivity> fields = job(jobList().get(), "Scan to archive");
        CountDownLatch held = new CountDownLatch(1);
        // The reply is held for up to 5 seconds, so the folder's value is still pending when Back
        // is pressed.
        server.op("securescan/GetFieldValue", r -> { held.await(5, TimeUnit.SECONDS); return null; });
        TreeFieldActivity tree = open(fields.get(), R.id.RecyclerView, "Folder", TreeFieldActivity.class).get();
        tree.onBackPressed(); // before the folder's value arrived
        assertTrue(tree.isFinishing());
        // Releases the held server handler so that it does not wait out the full 5 seconds.
        held.countDown();
    }
}
