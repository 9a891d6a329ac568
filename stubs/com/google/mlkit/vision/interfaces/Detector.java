// Stand-in for ML Kit's detector interface: runs detection on one image.
package com.google.mlkit.vision.interfaces;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface Detector<DetectionResultT> {
    Task<DetectionResultT> process(InputImage image);
}
