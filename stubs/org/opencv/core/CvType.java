// Stand-in for OpenCV's org.opencv.core.CvType: the 8-bit type codes this app uses.
package org.opencv.core;

public class CvType {
    public static final int CV_8U = 0;
    public static final int CV_8UC1 = CV_8UC(1);
    public static final int CV_8UC4 = CV_8UC(4);

    public static int CV_8UC(int channels) { return CV_8U + ((channels - 1) << 3); }

    public static int channels(int type) { return (type >> 3) + 1; }
}
