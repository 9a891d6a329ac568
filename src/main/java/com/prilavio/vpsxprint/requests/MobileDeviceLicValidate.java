/*
 * Holds the licence type to check and the valid flag the reply fills in.
 */
package com.prilavio.vpsxprint.requests;

import android.app.Activity;

/**
 * Asks the server whether this device's licence of licenseType is still valid. Reply: a
 * MobileDeviceLicValidate element whose valid field fills this object; valid stays false on a
 * fault.
 */
public class MobileDeviceLicValidate {
    public MobileDeviceUserInfo.MobileDeviceLicType licenseType;
    public boolean valid;

    /** The activity is the caller's screen; the device goes in the X-Device-Id header. */
    public MobileDeviceLicValidate(Activity activity) {
    }
}
