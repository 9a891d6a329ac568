// Stand-in for OpenCV's org.opencv.core.Core: build information only.
package org.opencv.core;

public class Core {
    public static String getBuildInformation() {
        return "OpenCV stand-in (pure Java: Mat 8U, cvtColor RGBA2GRAY, threshold BINARY)";
    }
}
