/*
 * Holds the printer, queue type and comma-separated job ids for a delete request.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Deletes jobs (ids separated by commas) from one queue of a personal print queue.
 */
public class MxJobDelete {
    public VxPrinter printer;
    public PrintRelease.QueueType queueType;
    public String jobIds;

    public MxJobDelete(VxPrinter printer, PrintRelease.QueueType queueType, String jobIds) {
        this.printer = printer;
        this.queueType = queueType;
        this.jobIds = jobIds;
    }
}
