/*
 * Holds a licence request's type and replace flag, and the success flag the reply fills in.
 */
package com.prilavio.vpsxprint.requests;

/**
 * Asks the server for a licence of licenseType for this device; with replaceOld, the licence of the
 * user's oldest device is taken over. Reply: a MobileDeviceLicAdd element whose success field fills
 * this object; success stays false on a fault.
 */
public class MobileDeviceLicAdd {
    public MobileDeviceUserInfo.MobileDeviceLicType licenseType;
    public boolean replaceOld;
    public boolean success;

    public MobileDeviceLicAdd(MobileDeviceUserInfo.MobileDeviceLicType licenseType, boolean replaceOld) {
        this.licenseType = licenseType;
        this.replaceOld = replaceOld;
    }
}
