/*
 * Signs in with the credentials Config returns when the object is built. The reply element named
 * VxLogon is filled into this same object, so sessionId is set before responseReceived stores it,
 * and only when the reply carries no fault.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;

/** Signs in with Config's user id and password; the reply's session id makes the session active. */
public class VxLogon implements VxRequest.ResponseHandler {
    public String userid = Config.getUserid();
    public String password = Config.getPassword();
    public String sessionId;

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        if (response.vxFaultItem.faultType.isEmpty()) VxApplication.getUserSession().setSessionId(sessionId);
    }
}
