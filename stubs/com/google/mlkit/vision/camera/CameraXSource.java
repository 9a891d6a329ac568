// Stand-in for ML Kit's CameraXSource: no camera here; each frame given to the PreviewView is run through the detector.
package com.google.mlkit.vision.camera;

import android.graphics.Bitmap;

import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.common.InputImage;

public class CameraXSource {
    private final CameraSourceConfig<?> config;
    private final PreviewView previewView;
    private boolean running;

    public CameraXSource(CameraSourceConfig<?> config, PreviewView previewView) {
        this.config = config;
        this.previewView = previewView;
    }

    /**
     * Opens no camera, unlike ML Kit, which binds a device camera; frames come only from the
     * PreviewView listener.
     */
    public void start() {
        running = true;
        previewView.setFrameListener(this::onFrame);
    }

    public void stop() {
        running = false;
        previewView.setFrameListener(null);
    }

    private void onFrame(Bitmap frame) {
        if (running) deliver(config, frame);
    }

    private static <T> void deliver(CameraSourceConfig<T> config, Bitmap frame) {
        config.callback.onDetectionTaskReceived(config.detector.process(InputImage.fromBitmap(frame, 0)));
    }
}
