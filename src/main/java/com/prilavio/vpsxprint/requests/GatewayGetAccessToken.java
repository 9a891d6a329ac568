/*
 * Trades the authorisation code from the sign-in redirect for tokens. It first makes sure the
 * endpoints are known, then hands the token reply to GatewayRefreshAccessToken.tokensReturned to
 * save it or turn it into a fault.
 */
package com.prilavio.vpsxprint.requests;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.session.Gateway;

/** Exchanges the authorisation code of the redirect for tokens, which are saved in Config. */
public class GatewayGetAccessToken implements VxRequest.Issuer {
    public String authCode;

    @Override
    public boolean issue(VxRequest request) {
        // A null authCode leaves the code already in the session unchanged.
        if (authCode != null) VxApplication.getUserSession().setAuthCode(authCode);
        // Passing null as the refresh object means a failure sets no httpError.
        return GatewayDiscovery.withEndpoints(request, () ->
                Gateway.getAccessToken(request, VxApplication.getUserSession().tokenEndpoint,
                        map -> GatewayRefreshAccessToken.tokensReturned(request, map, null)));
    }
}
