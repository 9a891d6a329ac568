/*
 * Replaces Android's PdfDocument under Robolectric so that code which draws PDF pages can still
 * produce a readable file. Each startPage hands out a Canvas that draws into a new page-sized
 * bitmap, and finishPage keeps that bitmap. writeTo then turns every kept bitmap into a PDF page
 * showing one Flate-compressed RGB image. Calls must come as startPage then finishPage for each
 * page, with writeTo after the last page.
 */
package com.prilavio.vpsxprint.scan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Robolectric has no native PDF writer (PdfDocument says "document is closed"): this shadow draws each page on a
 * page-sized bitmap and writes a real PDF with one RGB image per page (MediaBox = the page size in points).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * The bitmap of the most recently started page; finishPage stores this bitmap and ignores its
     * page argument.
     */
    private Bitmap current;

    @Implementation
    protected void __constructor__() { }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // The Canvas passed to the page draws straight into current, so whatever the caller draws
        // is what finishPage keeps.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) { pages.add(current); }

    @Implementation
    protected void close() { }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The whole file is buffered because the cross-reference table needs each object's byte
        // offset, which is pdf.size() just before that object is written.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Entry k holds the offset of object k+1, so objects must be written in ascending number
        // order.
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        // Page objects are numbered 3, 6, 9 and so on; for two pages, kids is "3 0 R 6 0 R ".
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + n + " >> endobj\n");
        for (int i = 0; i < n; i++) {
            Bitmap b = pages.get(i);
            // Each page takes three objects: the page itself, its content stream at page+1 and its
            // image at page+2. The second page (i = 1) uses 6, 7 and 8.
            int w = b.getWidth(), h = b.getHeight(), page = 3 + 3 * i;
            offsets.add(pdf.size());
            write(pdf, page + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >> endobj\n");
            // The matrix [w 0 0 h 0 0] stretches the image's unit square to fill the w by h
            // MediaBox, for example 60 by 80 points.
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            offsets.add(pdf.size());
            write(pdf, (page + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                // write(int) keeps only the low 8 bits, so these three calls give red, green and
                // blue, and alpha is dropped; 0xFFFF0000 gives the bytes FF 00 00.
                for (int p : px) { z.write(p >> 16); z.write(p >> 8); z.write(p); }
            }
            // Closing the deflater in the try block flushes the compressed data, so rgb.size()
            // gives the true stream length only after that point.
            offsets.add(pdf.size());
            write(pdf, (page + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >> stream\n");
            rgb.writeTo(pdf);
            write(pdf, "\nendstream endobj\n");
        }
        int xref = pdf.size();
        // The count includes the free entry for object 0. Every entry is exactly 20 bytes, as the
        // fixed-width format requires.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) table.append(String.format("%010d 00000 n \n", o));
        write(pdf, table + "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /**
     * ISO-8859-1 gives one byte per character, so the content stream's length in characters equals
     * its length in bytes.
     */
    private static void write(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); }
}
