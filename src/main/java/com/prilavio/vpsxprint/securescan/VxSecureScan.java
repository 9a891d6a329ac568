/*
 * Holds the secure-scan state shared across screens and runs its calls in session order.
 * startSession stores the new session id, and every later request copies that id when it is built.
 * getJobFields replaces scanFields with the job's fields, and endSession clears both once the end
 * call has been built. requestLicense goes to the print server instead and does not use the scan
 * session.
 */
package com.prilavio.vpsxprint.securescan;

import android.app.Activity;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.requests.MobileDeviceLicAdd;
import com.prilavio.vpsxprint.requests.MobileDeviceUserInfo;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.requests.VxResponse;
import com.prilavio.vpsxprint.requests.VxXmlParser;
import com.prilavio.vpsxprint.securescan.objects.Field;

import java.util.ArrayList;

/**
 * The secure-scan client: the server's address (from the system info), this device's scan licence state (from
 * the user info) and the scan session with its calls: start, configuration, login, jobs, a job's fields, end.
 */
public class VxSecureScan {
    public String server;
    public boolean licensed;
    public boolean licenseDisabled;
    public boolean systemLicAvailable;
    public int refCount;
    public int maxRefCount;
    public String sessionId;
    /** The fields of the job last opened (getJobFields); the field screens take them by index. */
    public ArrayList<Field> scanFields = new ArrayList<>();

    /** Opens a scan session; the reply carries its id. */
    public void startSession(RequestResponseCallback callback) {
        SecureScanRequest request = new SecureScanRequest("StartSession");
        // Cleared so the start call never carries an older session's id.
        request.sessionId = null;
        request.issue((vxRequest, response) -> {
            // Keeps the previous id when the reply brings none, for example on a fault.
            if (request.sessionId != null) sessionId = request.sessionId;
            if (callback != null) callback.requestReturned(vxRequest, response);
        });
    }

    public void getSessionConfig(RequestResponseCallback callback) {
        new SecureScanRequest("GetSessionConfig").issue(callback);
    }

    /** Signs the scan session in as the user of the print-server session (sent in the request header). */
    public void login(RequestResponseCallback callback) {
        new SecureScanRequest("Login").issue(callback);
    }

    /** The reply's list holds the session's Job objects. */
    public void getJobs(RequestResponseCallback callback) {
        new SecureScanRequest("GetJobs").issue(callback);
    }

    /** Loads a job's fields into scanFields (empty on a fault). */
    public void getJobFields(String jobId, RequestResponseCallback callback) {
        SecureScanRequest request = new SecureScanRequest("GetJobFields");
        request.jobId = jobId;
        request.issue((vxRequest, response) -> {
            // The list is replaced before the reply is checked, so a fault or an empty reply
            // always leaves it empty, never holding the previous job's fields.
            scanFields = new ArrayList<>();
            if (response.list != null) {
                // Only Field objects are kept; anything else in the reply is skipped.
                for (Object o : response.list) if (o instanceof Field) scanFields.add((Field) o);
            }
            if (callback != null) callback.requestReturned(vxRequest, response);
        });
    }

    public void endSession(RequestResponseCallback callback) {
        // The request copied sessionId in its constructor, so clearing the field straight after
        // still sends the ending session's id.
        new SecureScanRequest("EndSession").issue(callback);
        sessionId = null;
        scanFields = new ArrayList<>();
    }

    /** Asks the print server for a secure-scan licence for this device (replaceOld: take over an older device's). */
    public void requestLicense(Activity activity, RequestResponseCallback callback, boolean replaceOld) {
        VxRequest request = new VxRequest(new MobileDeviceLicAdd(MobileDeviceUserInfo.MobileDeviceLicType.SECURE_SCAN, replaceOld));
        request.setRequestResponseCallback(callback);
        // A licence request that cannot be sent is answered with a local fault: a non-empty fault
        // type and the unavailable-server text, or an empty text without an activity.
        if (!request.issue()) {
            VxXmlParser parser = new VxXmlParser();
            parser.vxFaultItem.faultType = "1";
            parser.vxFaultItem.faultString = activity == null ? "" : activity.getString(R.string.ScanServerUnavailable);
            request.deliver(new VxResponse(parser));
        }
    }
}
