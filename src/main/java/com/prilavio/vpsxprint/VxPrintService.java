package com.prilavio.vpsxprint;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.ArrayMap;

import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.file.SecureFile;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.session.login.LoginConnectActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* Printer service interface
* <p>
* This service creates the print job and manages print job process
*/
public class VxPrintService extends PrintService {

    /**
     * Set while a copy is running and cleared in onPostExecute. Each newly queued job replaces it.
     */
    AsyncTask<ParcelFileDescriptor, Void, Void> mPrintTask;

    /** The copy task of each job until it ends, so that cancelling a job cancels its copy. */
    final Map<PrintJobId, AsyncTask<ParcelFileDescriptor, Void, Void>> mPrintTasks = new ArrayMap<>();

    /** List of known print jobs. */
    final Map<PrintJobId, PrintJob> mPrintJobs = new ArrayMap<>();

    /** Discovery session for VPSX Printer */
    private final class VxPrinterDiscoverySession extends PrinterDiscoverySession {

        /** List of discovered printers. */
        private final List<PrinterInfo> mPrinters = new ArrayList<>();

        /**
        *  Creates a new discovery session.
        */
        VxPrinterDiscoverySession() {
            VxTrace.issue(VxTrace.Type.ENTRY);
            // For our application we will report a single printer
            // with all known information.
            String product = BuildConfig.FLAVOR;
            // product is this build's flavor, so the printer always gets the second label. The name
            // also seeds the printer id, so changing it produces an id the system treats as a
            // different printer.
            String name = product.equals("hpadvance") || product.equals("hpadvanceintune")
                          ? "Print to HP Advance"
                          : "Print to VPSX Print";
            PrinterId printerId = generatePrinterId(name);
            PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, name,
                    PrinterInfo.STATUS_IDLE);

            // Add the printer
            mPrinters.add(builder.build());
        }

        @Override
        public void onDestroy() {
            VxTrace.issue(VxTrace.Type.ENTRY);
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            VxTrace.issue(VxTrace.Type.ENTRY);
            // As we do not discover printers but report a fixed set of
            // printers it is enough to call addPrinters once.
            List<PrinterInfo> printers = mPrinters;
            // The sublist covers the whole list, so every printer is reported. One call per
            // discovery start is enough because the set never changes.
            addPrinters(printers.subList(0, printers.size()));
        }

        @Override
        public void onStopPrinterDiscovery() {
            VxTrace.issue(VxTrace.Type.ENTRY);
            // As we do not have any pending work there is nothing to do here.
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            VxTrace.issue(VxTrace.Type.ENTRY);
            // When the user selects a printer a registration for state tracking
            // is made which will start the calls to this method.
            // This method only adds capabilities to the tracked printer.
            PrinterInfo printer = findPrinterInfo(printerId);

            // Unknown ids are ignored.
            if (printer != null) {
                VxTrace.issue(VxTrace.Type.STRING, "printer located", printer.getName());

                // Add some printer capabilities.
                PrinterCapabilitiesInfo capabilities =
                        new PrinterCapabilitiesInfo.Builder(printerId)
                        // Required when adding a PrinterCapabilitiesInfo object.
                        .setMinMargins(new PrintAttributes.Margins(200, 200, 200, 200))
                        // Required for each supported media size in a PrinterCapabilitiesInfo object.
                        .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true)
                        .addMediaSize(PrintAttributes.MediaSize.ISO_A4, false)
                        // Required for each supported resolution in a PrinterCapabilitiesInfo object.
                        .addResolution(new PrintAttributes.Resolution("R300",
                                "300x300", 300, 300), true)
                        // Required when adding a PrinterCapabilitiesInfo object.
                        .setColorModes(PrintAttributes.COLOR_MODE_COLOR |
                                      PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_COLOR)
                        .build();

                // Change tracked printer
                PrinterInfo.Builder builder = new PrinterInfo.Builder(printer);
                // Capabilities are sent only once a printer is tracked. Margins are in mils, so
                // 200 equals 0.2 inch. Letter is the default media size and A4 is an option. There
                // is a single 300 dpi resolution, and color is the default over monochrome.
                builder.setCapabilities(capabilities);
                printer = builder.build();

                // Add the printer as modified
                List<PrinterInfo> printers = new ArrayList<>();
                printers.add(printer);
                // Adding a printer with an existing id updates that entry in the session.
                addPrinters(printers);
            }
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            VxTrace.issue(VxTrace.Type.ENTRY);
            // The service should validate that the printers provided are valid by adding them back to the printer list as valid.
            if (printerIds.isEmpty()) {
                // An empty request needs no answer.
                return;
            }

            // All validated printers should be added back into the printer list as valid.
            List<PrinterInfo> printers = new ArrayList<>();
            // Ids that are not found are left out, so they are not reported as valid.
            for (PrinterId printerId : printerIds) {
                PrinterInfo printer = findPrinterInfo(printerId);
                if (printer != null) {
                    VxTrace.issue(VxTrace.Type.STRING, "validating printer", printer.getName() );
                    printers.add(printer);
                }
            }

            // Add the validated printers
            addPrinters(printers);
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            VxTrace.issue(VxTrace.Type.ENTRY);
        }

        /**
         * Searches the printer list.
         *
         * @param printerId printerId for matching against the printer id.
         * @return a printer found in the list of printers matching printerId, null if not found.
         */
        private PrinterInfo findPrinterInfo(PrinterId printerId) {
            VxTrace.issue(VxTrace.Type.ENTRY);
            List<PrinterInfo> printers = getPrinters();
            // Searches the session's current list, as last passed to addPrinters, rather than
            // mPrinters. This way the entry with capabilities is returned.
            for (int i = 0, count = getPrinters().size(); i < count; ++i) {
                PrinterInfo printer = printers.get(i);
                if (printer.getId().equals(printerId)) {
                    return printer;
                }
            }
            return null;
        }
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        VxTrace.issue(VxTrace.Type.ENTRY);
        return new VxPrinterDiscoverySession();
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        VxTrace.issue(VxTrace.Type.ENTRY);

        mPrintJobs.put(printJob.getId(), printJob);

        mPrintJobs.remove(printJob.getId());

        // A cancelled copy ends in onCancelled, which opens no screen.
        AsyncTask<ParcelFileDescriptor, Void, Void> task = mPrintTasks.remove(printJob.getId());
        if (task != null) task.cancel(false);

        // Only a queued or started job can be cancelled.
        if (!printJob.isQueued() && !printJob.isStarted()) {
            return;
        }

        printJob.cancel();
    }

    @Override
    public void onPrintJobQueued(final PrintJob printJob) {
        VxTrace.issue(VxTrace.Type.ENTRY);
        // Keep track of the queued job and handle it.

        mPrintJobs.put(printJob.getId(), printJob);

        // Jobs are keyed by id. The handler looks the job up again and returns quietly if it is no
        // longer there.
        handleQueuedPrintJob(printJob.getId());
    }

    /**
     * Starts the job and copies its document to a PDF file in the unprinted directory on a
     * background thread. When the copy ends, the login screen opens with that document.
     */
    private void handleQueuedPrintJob(final PrintJobId printJobId) {
      VxTrace.issue(VxTrace.Type.ENTRY);

      final PrintJob printJob = mPrintJobs.get(printJobId);
      if (printJob == null) {
          return;
      }

      // An AsyncTask copies the print data to a local file in the background.

      if (printJob.isQueued()) {
          // start moves the job from queued to started. onPostExecute completes a job, and
          // onCancelled cancels one, only when it is started.
          printJob.start();
      }

      // Add a pdf extension
      String name = printJob.getInfo().getLabel() + ".pdf";
      name = VxDocument.getUniqueDocumentName(name);

      // Create the unprinted file to be used to store the print data.
      final VxFile file = new VxFile(Directory.unprinted().getPath(), name);

      mPrintTask = new AsyncTask<ParcelFileDescriptor, Void, Void>() {
          // This method is invoked on a background thread to read the
          // data sent by the framework and write it to the unprinted file.
          @Override
          protected Void doInBackground(ParcelFileDescriptor... params) {
              VxTrace.issue(VxTrace.Type.ENTRY);

              // Without data (the framework could not hand it over) the task is cancelled as on a
              // failed read.
              if (params[0] == null) {
                  cancel(false);
                  return null;
              }

              // Read the print job from the print framework.
              // Get the file descriptor of the print job.
              InputStream in = new BufferedInputStream(
                      new FileInputStream(params[0].getFileDescriptor()));

              // Open the file used to store the print data.
              OutputStream out = null;

              try {
                  out = new BufferedOutputStream(new VxFileOutputStream(file));
                  // Copy the print data into the file.
                  final byte[] buffer = new byte[8192];
                  // Copies in 8192-byte chunks until read returns -1 or the task is cancelled.
                  // Cancellation is checked before each read, so a cancel stops the copy within
                  // one chunk.
                  for (int numRead = 0; !isCancelled(); ) {
                      numRead = in.read(buffer);
                      if (numRead < 0) {
                          break;
                      }
                      out.write(buffer, 0, numRead);
                  }
              } catch (Exception e) {
                  // A read or write failure is logged, then the task is cancelled: the partial
                  // file is deleted below and onCancelled cancels the job.
                  Message.logException("PrintServiceTask", "doInBackground", e);
                  cancel(false);
              } finally {
                  // Release the resources we allocated.
                  try { in.close(); } catch (Exception e) { }
                  try { if (out != null) out.close(); } catch (Exception e) { }
                  // If the print job was cancelled, delete the partial file.
                  if (isCancelled()) {
                      if (!file.delete()) {
                          VxTrace.issue(VxTrace.Type.STRING, "PrintService file Delete", "Failed");
                      }
                  }
              }
              return null;
          }

          // The task is done, mark the print job as completed.
          @Override
          protected void onPostExecute(Void result) {
              VxTrace.issue(VxTrace.Type.ENTRY);
              mPrintTasks.remove(printJobId);
              // onPostExecute runs on the main thread, and only when the task was not cancelled.
              if (printJob.isStarted()) {
                  printJob.complete(); // Mark job as complete.
              }

              // The file is prepared before it is turned into a document and handed to the next
              // screen.
              SecureFile.Companion.prepareFile(file, VxApplication.getContext());

              Intent nextScreen = new Intent(VxApplication.getContext(), LoginConnectActivity.class);
              // NEW_TASK is required because the activity is started from a service, not an
              // activity.
              nextScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              nextScreen.putExtra("mxDocument", VxDocument.getDocumentFromFile(file));
              // The copy count chosen in the system print dialog travels with the document.
              nextScreen.putExtra("printCopies", printJob.getInfo().getCopies());
              startActivity(nextScreen);

              mPrintTask = null;
          }

          // Cancel the job if it was started.
          @Override
          protected void onCancelled(Void result) {
              // After cancel, this runs instead of onPostExecute, so no screen is opened.
              VxTrace.issue(VxTrace.Type.ENTRY);
              mPrintTasks.remove(printJobId);
              if (printJob.isStarted()) {
                  printJob.cancel();
              }
          }
      };
      mPrintTasks.put(printJobId, mPrintTask);
      // SERIAL_EXECUTOR runs the copies one at a time, in queue order. The document's data
      // descriptor becomes params[0].
      mPrintTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
        printJob.getDocument().getData());
    }

}
