/*
 * Renews the access token with the refresh token through the token endpoint, after making sure the
 * endpoints are known. tokensReturned is shared with GatewayGetAccessToken. It saves new tokens to
 * Config, or fills the request's fault from the error reply. Either way it delivers the response.
 */
package com.prilavio.vpsxprint.requests;

import android.text.TextUtils;

import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.session.Gateway;

import java.util.HashMap;

/** Gets a new access token with the refresh token; httpError holds the refusal. */
public class GatewayRefreshAccessToken implements VxRequest.Issuer {
    public String refreshToken;
    public String httpError;

    @Override
    public boolean issue(VxRequest request) {
        return GatewayDiscovery.withEndpoints(request, () ->
                Gateway.refreshAccessToken(request, VxApplication.getUserSession().tokenEndpoint,
                        map -> tokensReturned(request, map, this)));
    }

    /** Saves the tokens of a token-endpoint reply, or turns its error into the request's fault. */
    static void tokensReturned(VxRequest request, HashMap<String, String> map, GatewayRefreshAccessToken refresh) {
        VxXmlParser parser = request.vxHttp.xmlParser;
        String access = map.get("access_token");
        // Needs both status 200 and a non-empty access token; a 200 reply without a token counts
        // as a failure.
        if (request.vxHttp.httpStatusCode == 200 && !TextUtils.isEmpty(access)) {
            Config.setAccessToken(access);
            String newRefresh = map.get("refresh_token");
            // When the reply carries no new refresh token, the current one is kept.
            if (!TextUtils.isEmpty(newRefresh)) Config.refreshToken = newRefresh;
            Config.save(VxApplication.getContext());
        } else {
            // error_description is preferred over error when both are present.
            String error = map.containsKey("error_description") ? map.get("error_description") : map.get("error");
            // An existing fault string is kept. Example: status 400 with neither error field gives
            // "Token request failed (400)".
            if (parser.vxFaultItem.faultString.isEmpty()) {
                parser.vxFaultItem.faultType = "1";
                parser.vxFaultItem.faultString = TextUtils.isEmpty(error) ? "Token request failed (" + request.vxHttp.httpStatusCode + ")" : error;
            }
            // Only a refresh request records the status; the access-token exchange passes null.
            if (refresh != null) refresh.httpError = String.valueOf(request.vxHttp.httpStatusCode);
        }
        request.deliver(new VxResponse(parser));
    }
}
