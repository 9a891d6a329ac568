/*
 * Finds the gateway's authorisation and token endpoints and stores them in the user session. The
 * other gateway requests depend on these endpoints. issue fetches the discovery document and
 * delivers a response, with a fault if either endpoint is missing. withEndpoints lets the other
 * gateway requests run their step at once when the token endpoint is known. Otherwise it runs a
 * discovery request first, and on a fault it hands that fault to the waiting request.
 */
package com.prilavio.vpsxprint.requests;

import android.text.TextUtils;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.session.Gateway;
import com.prilavio.vpsxprint.session.UserSession;

/** Reads the gateway's OpenID configuration: its authorisation and token endpoints, kept in the session. */
public class GatewayDiscovery implements VxRequest.Issuer {

    @Override
    public boolean issue(VxRequest request) {
        // When the base URL is empty, nothing is sent and false tells the caller that no response
        // will come.
        String endpoint = Gateway.discoveryEndpoint();
        if (TextUtils.isEmpty(Gateway.baseURL())) return false;
        Gateway.discovery(request, endpoint, map -> {
            UserSession session = VxApplication.getUserSession();
            String auth = map.get("authorization_endpoint"), token = map.get("token_endpoint");
            VxXmlParser parser = request.vxHttp.xmlParser;
            if (TextUtils.isEmpty(auth) || TextUtils.isEmpty(token)) {
                // A fault already set by the transfer is kept; only a reply without one gets the
                // generic message, e.g. "Gateway discovery failed (404)".
                if (parser.vxFaultItem.faultType.isEmpty()) {
                    parser.vxFaultItem.faultType = "1";
                    parser.vxFaultItem.faultString = "Gateway discovery failed (" + request.vxHttp.httpStatusCode + ")";
                }
            } else {
                session.discoveryURL = endpoint;
                session.authorizationEndpoint = auth;
                session.tokenEndpoint = token;
            }
            // A response is delivered on both success and failure, so the caller's callback always
            // fires once.
            request.deliver(new VxResponse(parser));
        });
        return true;
    }

    /** Runs then once the endpoints are known (discovering them first when needed); false when nothing was sent. */
    static boolean withEndpoints(VxRequest request, Runnable then) {
        // Only the token endpoint is checked, so a session that holds it skips discovery.
        if (!TextUtils.isEmpty(VxApplication.getUserSession().tokenEndpoint)) {
            then.run();
            return true;
        }
        VxRequest discovery = new VxRequest(new GatewayDiscovery());
        discovery.setRequestResponseCallback((r, response) -> {
            if (response.vxFaultItem.faultType.isEmpty()) {
                then.run();
            } else {
                // The waiting request takes over the discovery's HTTP state, so its status code
                // and parser describe the failed discovery.
                request.vxHttp = r.vxHttp;
                request.deliver(response);
            }
        });
        // Returns whatever the discovery's issue returns, so a missing base URL propagates as
        // false.
        return discovery.issue();
    }
}
