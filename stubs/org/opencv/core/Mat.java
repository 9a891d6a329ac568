// Stand-in for OpenCV's org.opencv.core.Mat: an 8-bit matrix held in a Java byte array.
package org.opencv.core;

public class Mat {
    private int rows, cols, type;
    private byte[] data = new byte[0];

    public Mat() { }

    public Mat(int rows, int cols, int type) { create(rows, cols, type); }

    public void create(int rows, int cols, int type) {
        if (this.rows == rows && this.cols == cols && this.type == type && data.length > 0) return;
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        data = new byte[rows * cols * CvType.channels(type)];
    }

    public int rows() { return rows; }
    public int cols() { return cols; }
    public int width() { return cols; }
    public int height() { return rows; }
    public int type() { return type; }
    public int channels() { return CvType.channels(type); }

    /** Copies bytes out from (row, col) onwards, row by row; returns the count copied. */
    public int get(int row, int col, byte[] out) {
        int from = (row * cols + col) * channels();
        // No check here that the array length is a multiple of the channel count, which OpenCV's
        // get and put enforce by throwing.
        int n = Math.min(out.length, data.length - from);
        System.arraycopy(data, from, out, 0, n);
        return n;
    }

    /** Copies bytes in from (row, col) onwards, row by row; returns the count copied. */
    public int put(int row, int col, byte[] in) {
        int from = (row * cols + col) * channels();
        int n = Math.min(in.length, data.length - from);
        System.arraycopy(in, 0, data, from, n);
        return n;
    }
}
