/*
 * Receives the logon options reply into this object and, if the reply is good, installs the object
 * in the current session. A reply with a fault, or one parsed into another object, is ignored.
 * mobileSiteRedirect and legacyWebConnect are also copied into the session's own fields.
 */
package com.prilavio.vpsxprint.session;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.session.Authentication.Companion.Browser;

/** How the server lets this device sign in; the reply fills this object, which the session then keeps. */
public class LogonOptions implements VxRequest.ResponseHandler {
    /**
     * Boxed, so readers compare it with Boolean.TRUE.equals and a null counts as false.
     */
    public Boolean gatewayDirect = false;
    public boolean gatewayAuthentication;
    public Browser authenticationBrowser = Browser.INTERNAL;
    public String urlScheme = "";
    public boolean guestAvailable;
    public boolean guestRegistrationCode;
    public boolean serverxAvailable;
    public boolean mobileSiteRedirect;
    public boolean legacyWebConnect;

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        if (!response.vxFaultItem.faultType.isEmpty() || response.item != this) return;
        UserSession session = VxApplication.getUserSession();
        session.logonOptions = this;
        session.mobileSiteRedirect = mobileSiteRedirect;
        session.legacyWebConnect = legacyWebConnect;
    }
}
