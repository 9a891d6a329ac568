/*
 * Describes one secure-scan server call and issues it. The constructor copies the current session
 * id from the application's VxSecureScan, requestUrl joins its server with the operation name, and
 * the public fields carry the job, field, term, path and values that apply. issue routes every
 * outcome through one callback, with a SoapFault as the parsed object on failure.
 */
package com.prilavio.vpsxprint.securescan;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.requests.VxXmlParser;
import com.prilavio.vpsxprint.securescan.objects.SoapFault;

import java.util.List;

/**
 * One call to the secure-scan server: POST {VxSecureScan.server}/{operation} with the scan session and the
 * job/field it concerns. A reply {@code <SecureScanRequest>} fills this object (the new session id); a fault
 * arrives as a SoapFault in parseObject, and a call that could not be made, or got no reply, is turned into one.
 */
public class SecureScanRequest implements VxRequest.Endpoint {
    /**
     * Only the URL uses the operation name, appended after the server address.
     */
    private final transient String operation;
    public String sessionId;
    public String jobId;
    public String fieldId;
    public String term;
    public String path;
    public List<String> values;

    public SecureScanRequest(String operation) {
        this.operation = operation;
        VxSecureScan secureScan = VxApplication.getSecureScan();
        // The id is copied once, so changing VxSecureScan.sessionId later does not change a
        // request already built.
        sessionId = secureScan == null ? null : secureScan.sessionId;
    }

    @Override
    public String requestUrl() {
        VxSecureScan secureScan = VxApplication.getSecureScan();
        String server = secureScan == null ? null : secureScan.server;
        if (server == null || server.isEmpty()) return "";
        // The slash is added only when missing: server host/scan with operation Login gives
        // host/scan/Login, and so does host/scan/.
        return (server.endsWith("/") ? server : server + "/") + operation;
    }

    /** Sends the call; the callback (may be null) always runs, with a SoapFault when the call failed. */
    public VxRequest issue(RequestResponseCallback callback) {
        VxRequest request = new VxRequest(this);
        request.setRequestResponseCallback((vxRequest, response) -> {
            // A reply without a parsed object but with a non-empty fault type becomes a SoapFault,
            // so callers only need to check parseObject.
            if (response.xmlParser.parseObject == null && !response.vxFaultItem.faultType.isEmpty()) {
                response.xmlParser.parseObject = new SoapFault(response.vxFaultItem.faultString);
            }
            if (callback != null) callback.requestReturned(vxRequest, response);
        });
        // When the request cannot be sent, a SoapFault response with the unavailable-server text
        // is delivered instead, so the callback still runs once.
        if (!request.issue()) {
            VxXmlParser parser = new VxXmlParser();
            parser.parseObject = new SoapFault(VxApplication.getContext().getString(R.string.ScanServerUnavailable));
            request.deliver(new VxResponse(parser));
        }
        return request;
    }
}
