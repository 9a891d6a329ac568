/*
 * Sends one file to a printer and reports the outcome. The constructor copies the document name,
 * printer identity, copies and option string into fields, and rawBody supplies the file as the
 * body. responseReceived treats a fault-free status 200 as printed and records the printer as
 * recent. On failure it posts a notification with the fault text instead. Either way it broadcasts
 * the result to the print screen inside this app.
 */
package com.prilavio.vpsxprint.requests;

import android.content.Context;
import android.content.Intent;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.objects.VxPrintOptions;
import com.prilavio.vpsxprint.objects.VxPrinter;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;

import java.io.File;

/**
 * Sends a document to a printer: the file is the body, the printer, copies and chosen print options
 * travel as fields. The outcome goes to the print screen as the NOTIFY_PRINT_ACTIVITY broadcast:
 * printActivityRequestCode 1 when printed, 3 (hide the progress) when it failed.
 */
public class Upload implements VxRequest.RawBody, VxRequest.ResponseHandler {
    public static final String NOTIFY_PRINT_ACTIVITY = "com.prilavio.vpsxprint.intune.NOTIFY_PRINT_ACTIVITY";

    public String documentName;
    public String printerName;
    public String vpsid;
    public int copies = 1;
    public String options;
    /**
     * Kept for rawBody and the recent-printer list rather than copied into fields.
     */
    private final transient File file;
    private final transient VxPrinter printer;

    public Upload(File file, VxPrinter printer, VxDocument document, VxPrintOptions printOptions) {
        this.file = file;
        this.printer = printer;
        // Falls back from the document's name to the file's name, and to null when neither is
        // given.
        documentName = document != null ? document.name : file != null ? file.getName() : null;
        if (printer != null) {
            printerName = printer.name;
            vpsid = printer.vpsid;
        }
        // Without print options, copies stays 1 and options stays null.
        if (printOptions != null) {
            copies = printOptions.copies;
            options = printOptions.getOptionString();
        }
    }

    @Override
    public File rawBody() {
        return file;
    }

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        // Both conditions are needed; a 200 reply that carries a fault still counts as failed.
        boolean printed = response.vxFaultItem.faultType.isEmpty() && request.vxHttp.httpStatusCode == 200;
        Context context = VxApplication.getContext();
        if (printed) {
            // Only successful prints reach the recent list, always under Type.NORMAL whatever the
            // printer's kind.
            VxPrinter.addRecentPrinter(VxPrinter.Type.NORMAL, printer);
        } else {
            VxNotificationView.post(context.getString(R.string.PrintFailed), response.vxFaultItem.faultString);
        }
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(NOTIFY_PRINT_ACTIVITY).setPackage(context.getPackageName());
        intent.putExtra("printActivityRequestCode", printed ? 1 : 3);
        // Always true, for success and failure alike.
        intent.putExtra("genericBoolean", true);
        context.sendBroadcast(intent);
    }
}
