// Stand-in for ML Kit's BarcodeScannerOptions: the formats asked for are not kept, as the stand-in decodes QR codes only.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private BarcodeScannerOptions() { }

    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) { return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(); }
    }
}
