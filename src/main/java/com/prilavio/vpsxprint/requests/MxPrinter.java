/*
 * Holds a single-printer lookup: either a scanned code or a known printer, plus the list and
 * printer types. The reply fields deviceProperty, vpsxra and vsvxra are filled in afterwards.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Looks up one printer, by the given printer's name/vpsid or by a scanned code (QR value or beacon
 * key). The reply's item is the VxPrinter found.
 */
public class MxPrinter {
    public VxPrinter.ListType listType;
    public VxPrinter.Type printerType;
    public VxPrinter printer;
    public String code;
    public int deviceProperty;
    public String vpsxra;
    public String vsvxra;

    /**
     * Lookup by scanned code; printer stays null.
     */
    public MxPrinter(VxPrinter.ListType listType, VxPrinter.Type printerType, String code) {
        this.listType = listType;
        this.printerType = printerType;
        this.code = code;
    }

    /**
     * Lookup by an existing printer's name and vpsid; code stays null.
     */
    public MxPrinter(VxPrinter.ListType listType, VxPrinter.Type printerType, VxPrinter printer) {
        this.listType = listType;
        this.printerType = printerType;
        this.printer = printer;
    }
}
