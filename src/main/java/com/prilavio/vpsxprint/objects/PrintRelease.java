/*
 * Keeps the personal print queues returned by the server for one pull printer. issueNodeJobList
 * sends an MxNodeJobList request. The reply callback refills printerArray and then reports
 * success. getPrinterArray and isPpqFound read that list afterward, so they reflect only the last
 * successful reply.
 */
package com.prilavio.vpsxprint.objects;

import com.prilavio.vpsxprint.Message;
import com.prilavio.vpsxprint.callbacks.NodeJobsCallback;
import com.prilavio.vpsxprint.requests.MxNodeJobList;
import com.prilavio.vpsxprint.requests.VxRequest;

import java.util.ArrayList;

/**
 * Print release state of the session: the personal print queues (with their job counts) that hold
 * node jobs for the last pull printer asked about.
 */
public class PrintRelease {

    /** The queue of a personal print queue that a job list shows; value is the "jobQueueType" extra. */
    public enum QueueType {
        OUTPUT(0),
        RETAINED(1);

        public final int value;

        QueueType(int value) {
            this.value = value;
        }

        public static QueueType fromValue(int value) {
            // Any value other than RETAINED's maps to OUTPUT, including unknown ones.
            return value == RETAINED.value ? RETAINED : OUTPUT;
        }
    }

    private final ArrayList<VxPrinter> printerArray = new ArrayList<>();

    /**
     * Asks for the queues holding node jobs at pullPrinter. The callback gets false when nothing was
     * sent, on a fault or when the reply holds no list.
     */
    public void issueNodeJobList(VxPrinter pullPrinter, NodeJobsCallback callback) {
        VxRequest request = new VxRequest(new MxNodeJobList(pullPrinter));
        request.setRequestResponseCallback((vxRequest, vxResponse) -> {
            // A reply counts as success only when it has no fault type and carries a list.
            boolean success = vxResponse.vxFaultItem.faultType.isEmpty() && vxResponse.list != null;
            if (success) {
                // The list is cleared only on success, so a failed request keeps the queues from
                // the previous reply.
                printerArray.clear();
                for (Object item : vxResponse.list) {
                    // Items of any other type in the reply list are skipped.
                    if (item instanceof VxPrinter) printerArray.add((VxPrinter) item);
                }
            } else {
                Message.issue("issueNodeJobList failed: " + vxResponse.vxFaultItem.faultString);
            }
            callback.requestReturned(success);
        });
        if (!request.issue()) {
            callback.requestReturned(false);
        }
    }

    public ArrayList<VxPrinter> getPrinterArray() {
        // The live list is returned, so a later successful reply changes what callers hold.
        return printerArray;
    }

    public boolean isPpqFound(String name) {
        for (VxPrinter printer : printerArray) {
            // Matches case-insensitively and skips queues with a null name.
            if (printer.name != null && printer.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }
}
