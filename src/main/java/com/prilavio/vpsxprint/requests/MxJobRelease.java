/*
 * Holds the queue, queue type, comma-separated job ids and an optional release target for a
 * release request.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.objects.PrintRelease;
import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Releases jobs (ids separated by commas) of a personal print queue, to the pull printer when one
 * is given, otherwise to the queue's own destination.
 */
public class MxJobRelease {
    public VxPrinter printer;
    /**
     * When this is null, the jobs go to the queue's own destination.
     */
    public VxPrinter pullPrinter;
    public PrintRelease.QueueType queueType;
    public String jobIds;

    public MxJobRelease(VxPrinter printer, VxPrinter pullPrinter, PrintRelease.QueueType queueType, String jobIds) {
        this.printer = printer;
        this.pullPrinter = pullPrinter;
        this.queueType = queueType;
        this.jobIds = jobIds;
    }
}
