/*
 * Tests printing from PrintActivity, signed in as "alice". openWith sets the default printer and
 * opens the print screen on "report.txt". printHeld swaps the server's Upload handler for one that
 * blocks on a latch, taps print and waits until the upload has reached the server. The tests cover
 * a normal upload with copies and options, print with no printer and a retry after a failed
 * upload. They also cover a failed rename, the PDF preview's thread, and Back or Cancel while an
 * upload is held. Every test gets a new server, and tearDown stops it.
 */
package com.prilavio.vpsxprint.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.menu.ShadowPdfRenderer;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.PrintActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.printserver.PrintServer;
import standin.printserver.PrinterOps;

/** Job 1: print a document from the print screen to the chosen printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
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

    private PrintActivity openWith(String printer) throws Exception {
        Config.setDefaultPrinter(printer);
        return PrintFixture.printScreen(PrintFixture.document("report.txt", "Quarterly report".getBytes())).get();
    }

    /** Prints, the server holding the upload until held is counted down. */
    private PrintActivity printHeld(CountDownLatch held) throws Exception {
        // The handler waits no more than 5 seconds, so even a latch that is never counted down
        // lets the server's upload return.
        server.op("Upload", r -> { held.await(5, TimeUnit.SECONDS); return null; });
        PrintActivity activity = openWith("Office-Mono");
        activity.findViewById(R.id.print_circle_button).performClick();
        // The "request Upload (alice)" log entry shows the upload has reached the server and is
        // now held, so the caller acts while it is in progress.
        TestSupport.waitFor(() -> server.log.contains("request Upload (alice)"));
        return activity;
    }

    @Test
    public void printUploadsDocumentWithPrinterCopiesAndOptions() throws Exception {
        PrintActivity activity = openWith("Office-Color");
        // the printer's status and options arrive from the server
        TestSupport.waitFor(() -> ((android.widget.ImageView) activity.findViewById(R.id.printer_status_image)).getDrawable() != null);
        activity.findViewById(R.id.increment_copy_count_button).performClick();
        activity.findViewById(R.id.increment_copy_count_button).performClick();
        // Two taps on the increment button take the count from 1 to 3.
        assertEquals("3", ((TextView) activity.findViewById(R.id.copies)).getText().toString());

        activity.findViewById(R.id.print_circle_button).performClick();
        // A successful print finishes the screen, so once isFinishing is true the upload has
        // completed and the job is queued.
        TestSupport.waitFor(activity::isFinishing);

        List<PrintServer.Obj> queue = PrinterOps.queue(server, "Office-Color");
        assertEquals(1, queue.size());
        PrintServer.Obj job = queue.get(0);
        assertEquals("report.txt", job.str("name"));
        assertEquals(3, job.num("copies"));
        // No option was changed, so this is the options string Office-Color's defaults produce.
        assertEquals("color=no;duplex=no;orientation=auto", job.str("options"));
        // The job's uploadId is the key to the bytes the server stored, which must equal the
        // file's content exactly.
        assertArrayEquals("Quarterly report".getBytes(), server.uploads.get(job.str("uploadId")));
        // A successful print also saves the printer as the most recent NORMAL printer.
        assertEquals("Office-Color", VxPrinter.findMostRecentPrinter(VxPrinter.Type.NORMAL).name);
    }

    @Test
    public void printWithoutPrinterAsksForOne() throws Exception {
        PrintActivity activity = openWith("");
        activity.findViewById(R.id.print_circle_button).performClick();
        // The notification title appears only after print is tapped with no printer, and it must
        // read SelectPrinter.
        TestSupport.waitFor(() -> activity.findViewById(R.id.notification_view_title) != null);
        assertEquals(activity.getString(R.string.SelectPrinter),
                ((TextView) activity.findViewById(R.id.notification_view_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.printer_layout).getBackground());
        assertFalse(activity.isFinishing());
        // No upload reached the server, so the next step checks that Back, with no upload running,
        // closes the screen.
        assertTrue(server.uploads.isEmpty());
        // with no upload, Back closes the screen
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterAFailedUploadPrintSendsItAgain() throws Exception {
        // This handler always throws a fault with code "1" and the message "Printer offline", so
        // every upload in this test fails.
        server.op("Upload", r -> { throw new PrintServer.Fault("1", "Printer offline"); });
        PrintActivity activity = openWith("Office-Mono");
        activity.findViewById(R.id.print_circle_button).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.notification_view_title) != null);
        assertEquals(activity.getString(R.string.PrintFailed),
                ((TextView) activity.findViewById(R.id.notification_view_title)).getText().toString());
        // After the failure, tapping print again sends a new upload instead of finishing the
        // screen, so the server log reaches two Upload requests.
        activity.findViewById(R.id.print_circle_button).performClick();
        assertFalse(activity.isFinishing());
        TestSupport.waitFor(() -> server.log.stream().filter("request Upload (alice)"::equals).count() == 2);
    }

    @Test
    public void aFailedRenameKeepsTheDocumentName() throws Exception {
        PrintActivity activity = openWith("Office-Mono");
        // Tapping the document header opens the rename dialog. The new name has a folder part, so
        // the file cannot be renamed to it.
        activity.binding.printDocInfoHeader.getRoot().performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.document_name)).setText("Q1/Q2 report.txt");   // no folder Q1
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the rename posted, so the toast and the header can
        // be checked straight after.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.ErrorRenaming), ShadowToast.getTextOfLatestToast());
        assertEquals("report.txt", activity.binding.printDocInfoHeader.documentName.getText().toString());

        activity.findViewById(R.id.print_circle_button).performClick();
        TestSupport.waitFor(activity::isFinishing);
        // The queued job still carries the old name, so the upload uses the file name that was
        // kept.
        assertEquals("report.txt", PrinterOps.queue(server, "Office-Mono").get(0).str("name"));
    }

    /** The PDF preview renders on a thread of its own, which ends once the preview is shown. */
    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPdfRenderer.class)
    public void thePdfPreviewLeavesNoThreadBehind() throws Exception {
        // The count before the screen opens is the baseline, so pool threads that other code
        // started do not affect the check.
        long before = previewThreads();
        Config.setDefaultPrinter("Office-Color");
        // The bytes are not a real PDF. The test runs with ShadowPdfRenderer, so the preview goes
        // through that shadow.
        PrintActivity activity = PrintFixture.printScreen(PrintFixture.document("scan.pdf", "not yet a PDF".getBytes())).get();
        TestSupport.waitFor(() -> activity.binding.pdfView.getVisibility() == View.VISIBLE);
        TestSupport.waitFor(() -> previewThreads() == before);
    }

    private static long previewThreads() {
        // This counts live threads that have any stack frame from a class whose name contains
        // "ScheduledThreadPoolExecutor", which includes its inner classes. Any such pool thread
        // counts, not only the preview's.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().isAlive()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().contains("ScheduledThreadPoolExecutor"))).count();
    }

    @Test
    public void backDuringTheUploadAsksBeforeCancelling() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        PrintActivity activity = printHeld(held);

        activity.onBackPressed();
        // Back during an upload does not finish the screen but opens a dialog. Its negative button
        // keeps the upload going and its positive button finishes the screen.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Counting down frees the held server handler, so its upload can end before tearDown stops
        // the server.
        held.countDown();
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        PrintActivity activity = printHeld(held);

        // While an upload is held, the print button cancels it and the screen finishes at once.
        activity.findViewById(R.id.print_circle_button).performClick();
        assertTrue(activity.isFinishing());
        held.countDown();
        // The freed upload gets 300 ms to answer. If its result reached the app, the
        // recent-printer list checked below would not be empty.
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        // the upload's result never reached the app
        assertTrue(VxPrinter.getRecentPrinters(VxPrinter.Type.NORMAL).isEmpty());
    }
}
