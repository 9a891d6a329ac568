/*
 * Signs a guest in and, when the reply has no fault, stores the returned session id in the user
 * session.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.VxApplication;

/** Signs a registered, authenticated guest in; the reply's session id makes the session active. */
public class GuestLogon implements VxRequest.ResponseHandler {
    public String guestId;
    public String sessionId;

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        if (response.vxFaultItem.faultType.isEmpty()) VxApplication.getUserSession().setSessionId(sessionId);
    }
}
