// Stand-in for OpenCV's org.opencv.imgproc.Imgproc: RGBA to grey conversion and the binary threshold, in Java.
package org.opencv.imgproc;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Imgproc {
    public static final int COLOR_RGBA2GRAY = 11;
    public static final int THRESH_BINARY = 0;

    /** Y = 0.299 R + 0.587 G + 0.114 B, in OpenCV's 14-bit fixed point. */
    public static void cvtColor(Mat src, Mat dst, int code, int dstCn) {
        // Only COLOR_RGBA2GRAY on four channels is done and dstCn is ignored; OpenCV supports its
        // other codes.
        if (code != COLOR_RGBA2GRAY || src.channels() != 4) throw new UnsupportedOperationException("cvtColor " + code);
        byte[] in = new byte[src.rows() * src.cols() * 4];
        src.get(0, 0, in);
        byte[] out = new byte[src.rows() * src.cols()];
        for (int i = 0; i < out.length; i++) {
            int r = in[4 * i] & 0xff, g = in[4 * i + 1] & 0xff, b = in[4 * i + 2] & 0xff;
            out[i] = (byte) ((r * 4899 + g * 9617 + b * 1868 + 8192) >> 14);
        }
        dst.create(src.rows(), src.cols(), CvType.CV_8UC1);
        dst.put(0, 0, out);
    }

    /** THRESH_BINARY on 8-bit data: maxval where src > floor(thresh), else 0. */
    public static double threshold(Mat src, Mat dst, double thresh, double maxval, int type) {
        // OpenCV's other threshold types and its Otsu and triangle flags all throw here.
        if (type != THRESH_BINARY) throw new UnsupportedOperationException("threshold type " + type);
        byte[] data = new byte[src.rows() * src.cols() * src.channels()];
        src.get(0, 0, data);
        int t = (int) Math.floor(thresh);
        byte max = (byte) Math.max(0, Math.min(255, (int) Math.round(maxval)));
        for (int i = 0; i < data.length; i++) data[i] = (data[i] & 0xff) > t ? max : 0;
        dst.create(src.rows(), src.cols(), src.type());
        dst.put(0, 0, data);
        return t;
    }
}
