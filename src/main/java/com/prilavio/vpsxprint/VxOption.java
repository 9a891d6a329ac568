/*
 * Reports nearby printers as enabled only when Config's showNearbyPrinters setting is on and the
 * package manager reports Bluetooth LE. The setting is checked first, so the package manager is
 * skipped when the setting is off.
 */
package com.prilavio.vpsxprint;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prilavio.vpsxprint.appconfig.Config;

/** Feature switches that depend on both the settings and the device. */
public class VxOption {

  /** Nearby (beacon) printers: shown in the settings and the device has Bluetooth LE. */
  public static boolean isNearbyPrintersEnabled(Context context) {
    return Config.getShowNearbyPrinters()
        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }
}
