// Stand-in for ML Kit's BarcodeScanning: QR codes are decoded by zxing (ML Kit's native decoder cannot load here).
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanning {
    private BarcodeScanning() { }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                List<Barcode> found = new ArrayList<>();
                Bitmap bitmap = image.getBitmapInternal();
                if (bitmap == null) return Task.forResult(found);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                try {
                    // Finds at most one QR code per frame; ML Kit can return several barcodes of
                    // the formats requested.
                    Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
                    found.add(new Barcode(result.getText(), bounds(result.getResultPoints())));
                } catch (NotFoundException e) {
                    // no QR code in this frame
                } catch (Exception e) {
                    return Task.forException(e);
                }
                return Task.forResult(found);
            }
        };
    }

    private static Rect bounds(ResultPoint[] points) {
        if (points == null || points.length == 0) return null;
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = 0, b = 0;
        for (ResultPoint p : points) {
            l = Math.min(l, p.getX()); t = Math.min(t, p.getY());
            r = Math.max(r, p.getX()); b = Math.max(b, p.getY());
        }
        // The box spans zxing's finder-pattern centres, so it sits inside the code's edges, unlike
        // ML Kit's.
        return new Rect((int) l, (int) t, (int) r, (int) b);
    }
}
