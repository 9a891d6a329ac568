/*
 * Answers whether the device has a camera facing a given way by walking every Camera2 camera id
 * and reading its LENS_FACING characteristic.
 */
package com.prilavio.vpsxprint;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Device checks. */
public class Utilities {

  public static boolean isRearFacingCameraAvailable() {
    return hasCamera(CameraCharacteristics.LENS_FACING_BACK);
  }

  public static boolean isFrontFacingCameraAvailable() {
    return hasCamera(CameraCharacteristics.LENS_FACING_FRONT);
  }

  private static boolean hasCamera(int facing) {
    CameraManager manager = (CameraManager) VxApplication.getContext().getSystemService(Context.CAMERA_SERVICE);
    try {
      for (String id : manager.getCameraIdList()) {
        Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        // lens is null for a camera that does not report its facing, and such a camera never
        // counts.
        if (lens != null && lens == facing) {
          return true;
        }
      }
    } catch (CameraAccessException | RuntimeException e) {
      // Any camera-service failure is logged and then reported as no camera found.
      Message.logException("hasCamera", "", e);
    }
    return false;
  }
}
