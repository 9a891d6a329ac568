/*
 * A field whose value is a list of strings, sent whole in one value-setting call.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.content.Context;

import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.securescan.SecureScanRequest;

import java.util.ArrayList;
import java.util.List;

/** A field holding a list of strings (the To, Cc or Bcc addresses of an e-mail field). */
public class ListField extends Field {
    public void setValues(Context context, List<String> entries, RequestResponseCallback callback) {
        SecureScanRequest request = request("SetFieldValue");
        // The entries are copied, so later changes to the caller's list do not alter the request.
        request.values = new ArrayList<>(entries);
        request.issue(callback);
    }
}
