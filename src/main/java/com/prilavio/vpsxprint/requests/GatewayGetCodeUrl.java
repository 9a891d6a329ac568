/*
 * Gets the authorisation URL for the sign-in page once the endpoints are known, storing it in
 * authCodeUrl before delivering the response.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.session.Gateway;

/** Builds the gateway's authorisation URL (with the PKCE challenge) for the sign-in page. */
public class GatewayGetCodeUrl implements VxRequest.Issuer {
    public String authCodeUrl;

    @Override
    public boolean issue(VxRequest request) {
        return GatewayDiscovery.withEndpoints(request, () ->
                Gateway.getAuthCodeURL(request, VxApplication.getUserSession().authorizationEndpoint, map -> {
                    // The value is null when the reply has no "AuthCodeUrl" entry, and the
                    // response is still delivered.
                    authCodeUrl = map.get("AuthCodeUrl");
                    request.deliver(new VxResponse(request.vxHttp.xmlParser));
                }));
    }
}
