/*
 * Holds the paging cursor, type, list kind, filter flags and name filter for one page of a printer
 * list.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Asks for a page of printers of a type, after the cursor printer (name/vpsid; empty = from the
 * start), optionally only those whose name contains filter. The reply's list holds VxPrinters
 * (Strings for the BEACON_UUID list).
 */
public class MxPrinterList {
    public VxPrinter.Type printerType = VxPrinter.Type.NORMAL;
    /**
     * A fresh printer has an empty name and vpsid, so the first page starts from the beginning.
     */
    public VxPrinter printer = new VxPrinter();
    /**
     * A bit set of ListFilter flagValue values, e.g. 1 for HIDE_DUPLICATE_NAMES; 0 means no
     * filtering.
     */
    public int listFilter;
    public VxPrinter.ListType listType = VxPrinter.ListType.BASIC;
    public String vsvxra;
    public String filter;

    public MxPrinterList() {
    }
}
