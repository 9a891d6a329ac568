/*
 * Hosts implement it to receive the chosen image's Uri and the scan's end or cancellation.
 */
package com.prilavio.vpsxprint.scan;

import android.net.Uri;

/**
 * Steps of one page scan, reported by the camera and crop fragments to their host.
 */
public interface ScanInterface {
    void onBitmapSelect(Uri uri);
    void onScanComplete();
    void onCancel();
}
