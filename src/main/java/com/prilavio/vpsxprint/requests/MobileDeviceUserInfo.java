/*
 * Carries this device's id and the licence figures the server returns for it. On a reply without a
 * fault that was parsed into this object, it copies those figures into the application's
 * secure-scan state. The device id comes from deviceId, which creates it on first use and then
 * always reads the same stored value.
 */
package com.prilavio.vpsxprint.requests;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.securescan.VxSecureScan;

import java.util.UUID;

/** This device and the user's licences on it; the reply refreshes the secure-scan licence state. */
public class MobileDeviceUserInfo implements VxRequest.ResponseHandler {
    public enum MobileDeviceLicType { SECURE_SCAN }

    /**
     * Read when the object is built, so every instance of this installation sends the same id.
     */
    public String deviceId = deviceId();
    public boolean licensed;
    public boolean licenseDisabled;
    public boolean systemLicAvailable;
    public int refCount;
    public int maxRefCount;

    /** A random id made once per installation. */
    public static synchronized String deviceId() {
        SharedPreferences prefs = VxApplication.getContext().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        VxSecureScan secureScan = VxApplication.getSecureScan();
        // Applies only a fault-free reply that was parsed into this object, and only when a
        // secure-scan object exists; otherwise nothing changes.
        if (!response.vxFaultItem.faultType.isEmpty() || response.item != this || secureScan == null) return;
        secureScan.licensed = licensed;
        secureScan.licenseDisabled = licenseDisabled;
        secureScan.systemLicAvailable = systemLicAvailable;
        secureScan.refCount = refCount;
        secureScan.maxRefCount = maxRefCount;
    }
}
