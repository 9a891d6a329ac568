/*
 * Base of the scan-job fields. Each field builds its server calls with request, which adds its job
 * and field ids to the session's request. getValue reads the server's values into the displayed
 * value; setValue and resetField change them on the server and leave the local value as it was.
 * Subclasses add their own calls on the same request.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.content.Context;

import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.securescan.SecureScanRequest;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A field of a scan job, whose value is kept by the secure-scan server. The field screens return one of the
 * ACTIVITY_REQUEST_CODE_* values as their result code, with the field's index.
 */
public abstract class Field {
    public static final int ACTIVITY_REQUEST_CODE_FIELD = 101;
    public static final int ACTIVITY_REQUEST_CODE_VALUE = 102;
    public static final int ACTIVITY_REQUEST_CODE_PATH = 103;

    public String id;
    public String jobId;
    public String title;
    /** The value as shown (the server's values joined). */
    public String value;
    /** The choices of a select field, or the results of a search. */
    public ArrayList<SelectValue> values = new ArrayList<>();

    /** Reads the value: the reply is a Value; a non-fault reply also sets {@link #value}. */
    public void getValue(Context context, RequestResponseCallback callback) {
        request("GetFieldValue").issue((request, response) -> {
            if (response.xmlParser.parseObject instanceof Value) {
                // The values are joined with a comma and a space: ["A4", "Colour"] becomes "A4,
                // Colour", and an empty list becomes an empty string.
                value = String.join(", ", ((Value) response.xmlParser.parseObject).values);
            }
            if (callback != null) callback.requestReturned(request, response);
        });
    }

    public void setValue(Context context, String value, RequestResponseCallback callback) {
        SecureScanRequest request = request("SetFieldValue");
        // A null value is sent as an empty list; any other value as a one-element list.
        request.values = value == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(value));
        request.issue(callback);
    }

    /** Clears the value on the server (an e-mail field clears its lists). */
    public void resetField(Context context, RequestResponseCallback callback) {
        request("ResetField").issue(callback);
    }

    /**
     * Every field call needs both ids, so subclasses should build their requests here rather than
     * from a bare SecureScanRequest.
     */
    protected SecureScanRequest request(String operation) {
        SecureScanRequest request = new SecureScanRequest(operation);
        request.jobId = jobId;
        request.fieldId = id;
        return request;
    }
}
