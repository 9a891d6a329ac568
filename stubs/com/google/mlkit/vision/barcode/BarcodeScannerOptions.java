// Stand-in for ML Kit's BarcodeScannerOptions: which formats to look for (QR codes only here).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) { this.formats = formats; }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats); }
    }
}
