// Stand-in for ML Kit's CameraSourceConfig: the detector and its callback (no camera here, so the facing picks none).
package com.google.mlkit.vision.camera;

import android.content.Context;

import com.google.mlkit.vision.interfaces.Detector;

public class CameraSourceConfig<DetectionResultT> {
    public static final int CAMERA_FACING_BACK = 1;
    public static final int CAMERA_FACING_FRONT = 0;

    final Detector<DetectionResultT> detector;
    final DetectionTaskCallback<DetectionResultT> callback;

    private CameraSourceConfig(Builder<DetectionResultT> b) {
        detector = b.detector;
        callback = b.callback;
    }

    public static class Builder<DetectionResultT> {
        private final Detector<DetectionResultT> detector;
        private final DetectionTaskCallback<DetectionResultT> callback;

        public Builder(Context context, Detector<DetectionResultT> detector, DetectionTaskCallback<DetectionResultT> callback) {
            this.detector = detector;
            this.callback = callback;
        }

        public Builder<DetectionResultT> setFacing(int facing) { return this; }

        public CameraSourceConfig<DetectionResultT> build() { return new CameraSourceConfig<>(this); }
    }
}
