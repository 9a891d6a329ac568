/*
 * Exercises the document list screen on real files. Before each test the FileProvider cache is
 * emptied and three files with fixed sizes and modification times are written, two in the
 * unprinted folder and one in the printed folder. Each test builds DocumentListActivity from an
 * Intent, lays its RecyclerView out through MenuFixture.rows, and then acts as a user would:
 * tapping rows, switching tabs, long-pressing into selection mode, using the action toolbar,
 * swiping and pressing back. Results are read from the row texts, the files on disk, the started
 * Intents and the activity result; ShadowPdfRenderer is registered as a shadow for the whole
 * class.
 */
package com.prilavio.vpsxprint.menu;

import static com.prilavio.vpsxprint.menu.MenuFixture.next;
import static com.prilavio.vpsxprint.menu.MenuFixture.rows;
import static com.prilavio.vpsxprint.menu.MenuFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.screens.DocumentListActivity;
import com.prilavio.vpsxprint.screens.PrintActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Job 3: the document list, its two tabs, viewing, selecting (to print, send, delete), deleting and picking a document. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPdfRenderer.class)
public class DocumentsTest {
    /**
     * Kept so that the tests can check on disk whether a delete really removed the file.
     */
    private File report;
    private File notes;

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    @Before
    public void files() throws Exception {
        // Must run before any list is opened, or FileProvider would keep folder paths from an
        // earlier test.
        MenuFixture.freshFileProvider();
        Directory.ensureDirectoriesExist();
        // The modification times set the row order, newest first: notes.txt at 2,000,000 ms comes
        // before report.pdf at 1,000,000 ms, so rows read notes.txt, report.pdf.
        report = write(Directory.unprinted(), "report.pdf", 2048, 1_000_000L);
        notes = write(Directory.unprinted(), "notes.txt", 5, 2_000_000L);
        write(Directory.printed(), "done.jpg", 100, 3_000_000L);
    }

    private static File write(File dir, String name, int size, long time) throws Exception {
        File f = new File(dir, name);
        // Text files always get the five bytes "hello" so their thumbnail text can be checked;
        // other files get size zero bytes, and 2048 of them show as "2.0 KB".
        Files.write(f.toPath(), name.endsWith(".txt") ? "hello".getBytes() : new byte[size]);
        f.setLastModified(time);
        return f;
    }

    private static DocumentListActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its list and
        // toolbar exist when the test reads them.
        return Robolectric.buildActivity(DocumentListActivity.class, intent).setup().get();
    }

    @Test
    public void tabsListTheFoldersAndARowOpensTheViewer() {
        DocumentListActivity docs = open(new Intent());
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        assertEquals("Unprinted Documents", docs.getTitle().toString());
        assertEquals(List.of("notes.txt", "report.pdf"), names(list));
        // Formats the same modification time with the default date format, which the report row
        // must show.
        String date = DateFormat.getDateInstance().format(new Date(1_000_000L));
        // Child 1 is report.pdf, because the newer notes.txt takes row 0.
        assertTrue(texts(list.getChildAt(1)).containsAll(List.of("report.pdf", date, "2.0 KB")));
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.thumbnail_txt)).getText().toString());

        MenuFixture.tap(list, "report.pdf");
        Intent view = next(docs);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        ((View) docs.findViewById(R.id.tab_bar)).findViewWithTag("1").performClick();
        assertEquals("Printed Documents", docs.getTitle().toString());
        assertEquals(List.of("done.jpg"), names(list));
    }

    @Test
    public void longPressSelectsRowsToDelete() {
        DocumentListActivity docs = open(new Intent());
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        // Lays the list out first, so that child views exist before the long press.
        rows(list);
        // A long press on notes.txt starts selection; the tap on report.pdf then adds a second
        // row, which gives "2 Selected" and hides the print action.
        list.getChildAt(0).performLongClick();
        View actionToolbar = docs.findViewById(R.id.action_toolbar);
        assertEquals(View.VISIBLE, actionToolbar.getVisibility());
        MenuFixture.tap(list, "report.pdf");
        assertEquals("2 Selected", docs.binding.actionToolbar.actionToolbar.getTitle().toString());
        assertFalse(docs.binding.actionToolbar.actionToolbar.getMenu().findItem(R.id.document_list_context_print).isVisible());

        // The menu actions are clicked through their action views; deleting both files leaves the
        // empty-list text.
        docs.binding.actionToolbar.actionToolbar.getMenu().findItem(R.id.document_list_context_delete).getActionView().performClick();
        assertFalse(report.exists());
        assertFalse(notes.exists());
        rows(list);
        assertEquals("No Documents Found", visibleText(docs, "No Documents Found"));
    }

    @Test
    public void longPressSendsOrPrintsTheSelectedDocument() {
        DocumentListActivity docs = open(new Intent());
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        rows(list);
        // Selects report.pdf alone; sending it goes through a chooser whose EXTRA_INTENT holds the
        // real ACTION_SEND.
        list.getChildAt(1).performLongClick();
        docs.binding.actionToolbar.actionToolbar.getMenu().findItem(R.id.document_list_context_sendfile).getActionView().performClick();
        Intent chooser = next(docs);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());

        // A second long press selects report.pdf again for the print action, which hands it to
        // PrintActivity under mxDocument.
        list.getChildAt(1).performLongClick();
        docs.binding.actionToolbar.actionToolbar.getMenu().findItem(R.id.document_list_context_print).getActionView().performClick();
        Intent print = next(docs);
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("report.pdf", ((VxDocument) print.getParcelableExtra("mxDocument")).name);
    }

    @Test
    public void backInSelectionModeOnlyLeavesIt() {
        DocumentListActivity docs = open(new Intent());
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        rows(list);
        list.getChildAt(0).performLongClick();
        // The first back press only leaves selection mode and hides the toolbar; the second one
        // finishes the screen.
        docs.onBackPressed();
        assertFalse(docs.isFinishing());
        assertEquals(View.GONE, docs.binding.actionToolbar.actionToolbar.getVisibility());
        docs.onBackPressed();
        assertTrue(docs.isFinishing());
    }

    @Test
    public void aRowWhoseFileIsStillBeingEncryptedOpensNothing() throws Exception {
        DocumentListActivity docs = open(new Intent());
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        assertEquals(List.of("notes.txt", "report.pdf"), names(list));
        // report.pdf, still being encrypted, moves up into the row notes.txt had
        VxApplication.getUserSession().updateEncryptionStatus(report.toURI().toURL(), 50.0);
        report.setLastModified(3_000_000L);
        docs.onRefresh();
        assertEquals(List.of("report.pdf", "notes.txt"), names(list));
        // Taps both the row and its thumbnail, the two places that could open the document.
        MenuFixture.tap(list, "report.pdf");
        list.getChildAt(0).findViewById(R.id.document_list_image_layout).performClick();
        TestSupport.waitFor(() -> true);
        // Encryption completes only after the taps, and nothing is started then either, so taps on
        // an encrypting row are not queued to open later.
        VxApplication.getUserSession().updateEncryptionStatus(report.toURI().toURL(), 100.0);
        assertNull(shadowOf(docs).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void swipeLeftDeletes() throws Exception {
        DocumentListActivity docs = open(new Intent());
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        rows(list);
        // The swipe support is found among the item decorations, since ItemTouchHelper attaches
        // itself as one.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // The callback is private, so it is read by reflection and onSwiped is called directly for
        // position 1, report.pdf, without a real drag.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertFalse(report.exists());
        assertEquals(List.of("notes.txt"), names(list));
    }

    @Test
    public void asPickerReturnsTheChosenDocument() {
        // selectionList turns the screen into a picker, and the pdf filter leaves only report.pdf
        // in the list.
        Intent intent = new Intent().putExtra("selectionList", true)
                .putStringArrayListExtra("ExtensionFilter", new ArrayList<>(List.of("pdf")));
        DocumentListActivity docs = open(intent);
        RecyclerView list = docs.findViewById(R.id.recycler_view);
        assertEquals(List.of("report.pdf"), names(list));
        MenuFixture.tap(list, "report.pdf");
        assertTrue(docs.isFinishing());
        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK.
        assertEquals(1, shadowOf(docs).getResultCode());
        VxDocument picked = shadowOf(docs).getResultIntent().getParcelableExtra("mxDocument");
        assertEquals("report.pdf", picked.name);
        // The picked document carries its size as a string holding the byte count.
        assertEquals("2048", picked.size);
    }

    /** The document names of the listed rows (a text document's row shows its start before its name). */
    private static List<String> names(RecyclerView list) {
        rows(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the name view by id instead of the row's first text, which for text files is
            // the file's content.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.document_list_name)).getText().toString());
        }
        return names;
    }

    /**
     * Fails with the full list of shown texts when text is missing from the window, and otherwise
     * returns it, so the caller's assertEquals only restates it.
     */
    private static String visibleText(Activity activity, String text) {
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(text + " in " + shown, shown.contains(text));
        return text;
    }
}
