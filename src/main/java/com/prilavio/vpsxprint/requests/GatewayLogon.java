/*
 * Receives a session id for a gateway access token. On success it makes the session active and
 * marks the access token valid; a refusal leaves both untouched.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;

/** Signs in with the gateway's access token; httpStatus holds the HTTP status when the server refused it. */
public class GatewayLogon implements VxRequest.ResponseHandler {
    /**
     * The token is copied from Config when the object is built, so a later refresh does not change
     * an existing request.
     */
    public String accessToken = Config.accessToken;
    public String sessionId;
    public transient String httpStatus;

    @Override
    public void responseReceived(VxRequest request, VxResponse response) {
        int status = request.vxHttp.httpStatusCode;
        // Status 0 is treated like 200. Example: 401 sets httpStatus to "401" and skips the
        // session update even without a fault.
        if (status != 0 && status != 200) {
            httpStatus = String.valueOf(status);
        } else if (response.vxFaultItem.faultType.isEmpty()) {
            VxApplication.getUserSession().setSessionId(sessionId);
            VxApplication.accessTokenValid = true;
        }
    }
}
