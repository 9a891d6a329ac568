/*
 * Replaces PdfRenderer's constructor wherever this shadow is configured. It reads the start of the
 * descriptor and throws IOException when "%PDF" is not among those bytes, as a real renderer
 * refuses a non-PDF file. Any file that does contain the marker fails with AssertionError instead.
 */
package com.prilavio.vpsxprint.menu;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric has no native PDF renderer (PdfRenderer's constructor fails with NoSuchMethodError): like the device's,
 * this one refuses a file with no PDF header with an IOException. It renders no real PDF; handed one, it fails the test.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] head = new byte[1024];
        // One read of at most 1024 bytes, so the marker must appear within the bytes returned by
        // that single call.
        int read = new FileInputStream(input.getFileDescriptor()).read(head);
        // read gives -1 for an empty file, and Math.max turns that into a length of 0, so an empty
        // file yields an empty string and the IOException; ISO-8859-1 maps each byte to exactly
        // one char, so any bytes decode.
        if (!new String(head, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1).contains("%PDF")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        throw new AssertionError("no PDF renderer under Robolectric");
    }
}
