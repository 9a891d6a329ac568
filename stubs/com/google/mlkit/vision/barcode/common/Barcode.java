// Stand-in for ML Kit's Barcode: the decoded value and where it is in the image.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public String getDisplayValue() { return rawValue; }

    public Rect getBoundingBox() { return boundingBox; }
}
