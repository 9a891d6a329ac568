/*
 * Plays the Android print framework against VxPrintService. The Framework class implements
 * IPrintServiceClient, so the service's calls on a PrintJob or a PrinterDiscoverySession land in
 * plain fields that the tests read. Jobs are built through PrintJob's hidden constructor by
 * reflection and passed to onPrintJobQueued. The service then copies the job's data into the
 * unprinted folder, marks the job completed and starts the connect screen with the document, or
 * cancels the job and starts nothing. Discovery methods are likewise called by reflection: set the
 * observer, start discovery, then start tracking the one printer offered.
 */
package com.prilavio.vpsxprint.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxPrintService;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 5: the system print service; the test plays the print framework. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {
    /**
     * Fixed bytes that writePrintJobData hands over; the copied file must hold exactly these.
     */
    private static final byte[] PDF = "%PDF-1.4 printed from another app".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void keyStore() { TestSupport.installKeyStore(); }

    /** The framework's side of a print job (its state and its data) and of discovery (the printers last sent). */
    private static class Framework implements IPrintServiceClient {
        /**
         * One info per Framework: every job built with this Framework reads it, and each state the
         * service sets lands here, so each job needs its own Framework.
         */
        final PrintJobInfo info = new PrintJobInfo();
        /**
         * Stays empty until the service reports printers; each report replaces the list.
         */
        List<PrinterInfo> printers = List.of();
        /**
         * When set, the data hand-over fails with a RemoteException, as when the framework cannot
         * deliver the data.
         */
        boolean noData;

        @Override public List<PrintJobInfo> getPrintJobInfos() { return List.of(info); }
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return info; }
        /**
         * Stores only the new state; the error text is dropped, and true is always returned.
         */
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) { info.setState(state); return true; }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) throws RemoteException {
            if (noData) throw new RemoteException("no data");
            // A failed write fails the test as an AssertionError instead of reaching the service
            // as a RemoteException.
            try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write(PDF);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int status, CharSequence appPackageName) { }
        @SuppressWarnings("unchecked")
        @Override public void onPrintersAdded(ParceledListSlice printers) { this.printers = printers.getList(); }
        @Override public void onPrintersRemoved(ParceledListSlice printerIds) { }
        @Override public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) { }
        /**
         * Returns no binder, since service and client run in the same process here.
         */
        @Override public IBinder asBinder() { return null; }
    }

    @Test
    public void queuedJobIsCopiedAndOpensTheConnectScreen() throws Exception {
        Directory.ensureDirectoriesExist();
        // A one-byte file already holds the job's name, so the copy must be saved as "Boarding
        // pass(1).pdf".
        Files.write(new File(Directory.unprinted(), "Boarding pass.pdf").toPath(), new byte[1]);
        VxPrintService service = Robolectric.buildService(VxPrintService.class).create().get();

        Framework framework = new Framework();
        framework.info.setId(new PrintJobId());
        framework.info.setLabel("Boarding pass");
        // The three copies must reach the connect screen as printCopies.
        framework.info.setCopies(3);
        framework.info.setState(PrintJobInfo.STATE_QUEUED);
        // PrintJob's constructor is not public, so it is made accessible by reflection.
        Constructor<PrintJob> make = PrintJob.class.getDeclaredConstructor(
                android.content.Context.class, PrintJobInfo.class, IPrintServiceClient.class);
        make.setAccessible(true);
        service.onPrintJobQueued(make.newInstance(service, framework.info, framework));

        // The service has no activity of its own, so the connect screen is started through the
        // application.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginConnectActivity.class.getName(), next.getComponent().getClassName());
        VxDocument document = next.getParcelableExtra("mxDocument");
        assertEquals("Boarding pass(1).pdf", document.name);
        assertEquals(3, next.getIntExtra("printCopies", 0));
        // The job is completed only after its data has been copied.
        assertEquals(PrintJobInfo.STATE_COMPLETED, framework.info.getState());
        assertEquals(new String(PDF, StandardCharsets.US_ASCII),
                new String(Files.readAllBytes(new File(Directory.unprinted(), "Boarding pass(1).pdf").toPath()), StandardCharsets.US_ASCII));
    }

    /** Queues a job with the label as the framework does. */
    private static PrintJob queue(VxPrintService service, Framework framework, String label) throws Exception {
        // Every call gives the job a new id, but the label and state go into the Framework's one
        // shared info.
        framework.info.setId(new PrintJobId());
        framework.info.setLabel(label);
        framework.info.setState(PrintJobInfo.STATE_QUEUED);
        Constructor<PrintJob> make = PrintJob.class.getDeclaredConstructor(
                android.content.Context.class, PrintJobInfo.class, IPrintServiceClient.class);
        make.setAccessible(true);
        PrintJob job = make.newInstance(service, framework.info, framework);
        service.onPrintJobQueued(job);
        return job;
    }

    /** A job the user cancels while it is copied, or whose copy fails (a title too long for a file name), ends
     *  cancelled and opens no screen; the failure, or data the framework cannot hand over, does not crash the process. */
    @Test
    public void cancelledOrFailedCopyCancelsTheJobAndOpensNothing() throws Exception {
        Directory.ensureDirectoriesExist();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches uncaught exceptions on any thread, including the service's background copies,
        // until the old handler is restored below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        VxPrintService service = Robolectric.buildService(VxPrintService.class).create().get();
        Framework cancelled = new Framework();
        PrintJob job = queue(service, cancelled, "Cancelled");
        // The cancel request comes right after queueing, while the copy may still be running.
        ReflectionHelpers.callInstanceMethod(service, "onRequestCancelPrintJob", ClassParameter.from(PrintJob.class, job));
        Framework failed = new Framework();
        // 40 times eight characters is a 320-character label, longer than the usual 255-byte file
        // name limit, so the copy fails.
        queue(service, failed, "Minutes ".repeat(40));
        Framework noData = new Framework();
        noData.noData = true;
        queue(service, noData, "No data");

        // Waits only for the two failing jobs; the cancelled job's state is checked afterwards.
        TestSupport.waitFor(() -> failed.info.getState() == PrintJobInfo.STATE_CANCELED
                && noData.info.getState() == PrintJobInfo.STATE_CANCELED);
        // Gives background work time to throw after the states have changed, so a late crash still
        // reaches the test's handler.
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash.get());
        assertEquals(PrintJobInfo.STATE_CANCELED, cancelled.info.getState());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void discoveryOffersOnePrinterWithItsCapabilities() {
        VxPrintService service = Robolectric.buildService(VxPrintService.class).create().get();
        // Both the session factory and its observer setter are hidden, so they are called by
        // reflection.
        PrinterDiscoverySession session = ReflectionHelpers.callInstanceMethod(service, "onCreatePrinterDiscoverySession");
        Framework framework = new Framework();
        ReflectionHelpers.callInstanceMethod(session, "setObserver", ClassParameter.from(IPrintServiceClient.class, framework));
        // An empty priority list asks for all printers, and exactly one is expected.
        ReflectionHelpers.callInstanceMethod(session, "startPrinterDiscovery", ClassParameter.from(List.class, List.of()));
        assertEquals(1, framework.printers.size());
        PrinterInfo printer = framework.printers.get(0);
        assertEquals("Print to VPSX Print", printer.getName());
        assertEquals(new ComponentName(service, VxPrintService.class), printer.getId().getServiceName());

        // Tracking the printer sends it again with capabilities, so the printer is read afresh
        // from the replaced list.
        ReflectionHelpers.callInstanceMethod(session, "startPrinterStateTracking", ClassParameter.from(PrinterId.class, printer.getId()));
        PrinterCapabilitiesInfo caps = framework.printers.get(0).getCapabilities();
        assertNotNull(caps);
        // Defaults are US Letter and colour; A4 is also offered, and the first resolution is 300
        // dpi.
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, caps.getDefaults().getMediaSize());
        assertTrue(caps.getMediaSizes().contains(PrintAttributes.MediaSize.ISO_A4));
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.getDefaults().getColorMode());
        assertEquals(300, caps.getResolutions().get(0).getHorizontalDpi());
    }
}
