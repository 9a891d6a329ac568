// Stand-in for ML Kit's BarcodeScanner: the detector type its clients hold.
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.interfaces.Detector;

import java.util.List;

public interface BarcodeScanner extends Detector<List<Barcode>> {
}
