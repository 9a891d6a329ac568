// Stand-in for OpenCV's org.opencv.android.Utils: Bitmap <-> Mat copies (RGBA 8UC4, grey 8UC1), in Java.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Bitmap (ARGB_8888) -> Mat CV_8UC4 in RGBA order. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 4];
        // Colours from getPixels are unpremultiplied, so translucent pixels differ from OpenCV,
        // whose default copies the bitmap's premultiplied bytes.
        for (int i = 0; i < px.length; i++) {
            out[4 * i] = (byte) Color.red(px[i]);
            out[4 * i + 1] = (byte) Color.green(px[i]);
            out[4 * i + 2] = (byte) Color.blue(px[i]);
            out[4 * i + 3] = (byte) Color.alpha(px[i]);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, out);
    }

    /** Mat CV_8UC1 (grey) or CV_8UC4 (RGBA) -> a bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), cn = mat.channels();
        // Rejects three-channel Mats, which OpenCV also converts.
        if (bmp.getWidth() != w || bmp.getHeight() != h || (cn != 1 && cn != 4)) throw new IllegalArgumentException("matToBitmap");
        byte[] in = new byte[w * h * cn];
        mat.get(0, 0, in);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            if (cn == 1) {
                int v = in[i] & 0xff;
                px[i] = Color.argb(255, v, v, v);
            } else {
                px[i] = Color.argb(in[4 * i + 3] & 0xff, in[4 * i] & 0xff, in[4 * i + 1] & 0xff, in[4 * i + 2] & 0xff);
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
