// Stand-in for OpenCV's org.opencv.core.Point: a 2-D point of doubles.
package org.opencv.core;

public class Point {
    public double x, y;

    public Point(double x, double y) { this.x = x; this.y = y; }

    public void set(double[] vals) {
        x = vals != null && vals.length > 0 ? vals[0] : 0;
        y = vals != null && vals.length > 1 ? vals[1] : 0;
    }
}
