/*
 * Receives the system info reply into this object and makes it the session's current info. On a
 * good reply it keeps the earlier encryption type when the reply carries none, copies the server
 * version and updates the known request versions. It also passes a secure-scan server name on to
 * the secure-scan service, asks for the device user info and broadcasts the update inside this
 * app. reset swaps in an empty object that keeps only the encryption type.
 */
package com.prilavio.vpsxprint.session;

import android.content.Context;
import android.content.Intent;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.file.CryptoManager;
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.requests.VxTrid;

import java.util.ArrayList;

/**
 * The server's features for this session and the request versions it speaks. The reply fills this object, which
 * becomes the session's system info, and NOTIFY_MXSYSINFO_UPDATED tells the screens.
 */
public class MxSystemInfo implements VxRequest.ResponseHandler {
    public static final String NOTIFY_MXSYSINFO_UPDATED = "com.prilavio.vpsxprint.intune.NOTIFY_MXSYSINFO_UPDATED";

    public String displayVersion = "";
    public String serverVersion;
    public boolean printRelease;
    public boolean processNodeJobs;
    public boolean proximityRelease;
    public boolean floorPlans;
    public boolean secureScan;
    public String secureScanServer;
    public boolean qrcodeScanning;
    public boolean qrcodePrinterSelection;
    public boolean directPrintToOnlyPpq;
    public boolean orientation;
    public boolean paperSize;
    public CryptoManager.EncryptionType fileEncryptionType;
    public ArrayList<VxTrid> trids;

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        // Faulted replies, and replies parsed into another object, leave the session as it is.
        if (!response.vxFaultItem.faultType.isEmpty() || response.item != this) return;
        UserSession session = VxApplication.getUserSession();
        // This must run before the swap below, while session.mxSysInfo is still the previous
        // object.
        if (fileEncryptionType == null) fileEncryptionType = session.mxSysInfo.fileEncryptionType;
        session.mxSysInfo = this;
        session.serverInfo.version = serverVersion;
        VxTrid.update(trids);
        if (secureScanServer != null && VxApplication.getSecureScan() != null) VxApplication.getSecureScan().server = secureScanServer;
        new VxRequest(new MobileDeviceUserInfo()).issue();
        Context context = VxApplication.getContext();
        // setPackage keeps the broadcast within this app's own receivers.
        context.sendBroadcast(new Intent(NOTIFY_MXSYSINFO_UPDATED).setPackage(context.getPackageName()));
    }

    /** Forgets the server's features (sign-out); the local encryption setting stays. */
    public void reset(Context context) {
        MxSystemInfo fresh = new MxSystemInfo();
        fresh.fileEncryptionType = fileEncryptionType;
        VxApplication.getUserSession().mxSysInfo = fresh;
        VxTrid.update(null);
    }
}
