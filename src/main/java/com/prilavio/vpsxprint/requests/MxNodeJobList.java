/*
 * Holds the pull printer whose releasable personal print queues are to be listed.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Lists the personal print queues, with their job counts, whose node jobs can be released at a pull
 * printer. Reply: a list of VxPrinter.
 */
public class MxNodeJobList {
    public VxPrinter pullPrinter;

    public MxNodeJobList(VxPrinter pullPrinter) {
        this.pullPrinter = pullPrinter;
    }
}
