/*
 * Has two abstract methods, so an implementer must supply both the tap and the stop handler, as an
 * object or class rather than as a lambda.
 */
package com.prilavio.vpsxprint.callbacks;

import com.prilavio.vpsxprint.objects.VxPrinter;

/**
 * Told when the user taps a nearby printer in the beacon scanning view, and when scanning stops.
 */
public interface VxBeaconScanningViewCallback {
    void viewTapped(VxPrinter printer);

    void scanningStopped();
}
