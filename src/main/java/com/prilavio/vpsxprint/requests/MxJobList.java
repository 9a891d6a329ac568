/*
 * Holds the queue owner, an optional pull printer and a queue type for a job-list request.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Lists the jobs of one queue of a personal print queue; with a pull printer, only the node jobs
 * that can be released there. Reply: a list of VxPrintJob.
 */
public class MxJobList {
    public VxPrinter printer;
    /**
     * May be null, in which case the whole queue is asked for.
     */
    public VxPrinter pullPrinter;
    public PrintRelease.QueueType queueType;

    public MxJobList(VxPrinter printer, VxPrinter pullPrinter, PrintRelease.QueueType queueType) {
        this.printer = printer;
        this.pullPrinter = pullPrinter;
        this.queueType = queueType;
    }
}
