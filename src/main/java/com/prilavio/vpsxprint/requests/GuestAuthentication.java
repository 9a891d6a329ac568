/*
 * Sends a guest's id and mailed code. When the reply has no fault and includes an expiry date,
 * that date is saved to Config.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;

/** Confirms a guest with the e-mailed code; the reply gives the registration's expiry date. */
public class GuestAuthentication implements VxRequest.ResponseHandler {
    public String guestId;
    public String authenticationCode;
    public String expireDate;

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        // On a fault or a missing date, the stored expiry date stays as it was.
        if (!response.vxFaultItem.faultType.isEmpty() || expireDate == null) return;
        Config.guestExpireDate = expireDate;
        Config.save(VxApplication.getContext());
    }
}
