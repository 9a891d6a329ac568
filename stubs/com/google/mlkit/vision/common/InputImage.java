// Stand-in for ML Kit's InputImage: holds the bitmap to scan.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The rotation is not kept: the stand-in scans the bitmap as given. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() { return bitmap; }
}
