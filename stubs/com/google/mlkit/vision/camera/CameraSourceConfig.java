// Stand-in for ML Kit's CameraSourceConfig: the detector, its callback and the camera facing.
package com.google.mlkit.vision.camera;

import android.content.Context;

import com.google.mlkit.vision.interfaces.Detector;

public class CameraSourceConfig<DetectionResultT> {
    public static final int CAMERA_FACING_FRONT = 0;
    public static final int CAMERA_FACING_BACK = 1;

    final Detector<DetectionResultT> detector;
    final DetectionTaskCallback<DetectionResultT> callback;
    final int facing;

    private CameraSourceConfig(Builder<DetectionResultT> b) {
        detector = b.detector;
        callback = b.callback;
        facing = b.facing;
    }

    public int getFacing() { return facing; }

    public static class Builder<DetectionResultT> {
        private final Detector<DetectionResultT> detector;
        private final DetectionTaskCallback<DetectionResultT> callback;
        private int facing = CAMERA_FACING_BACK;

        public Builder(Context context, Detector<DetectionResultT> detector, DetectionTaskCallback<DetectionResultT> callback) {
            this.detector = detector;
            this.callback = callback;
        }

        public Builder<DetectionResultT> setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public CameraSourceConfig<DetectionResultT> build() { return new CameraSourceConfig<>(this); }
    }
}
