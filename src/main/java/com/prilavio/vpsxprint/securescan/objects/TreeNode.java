/*
 * Asks the server about one position in a field's tree. Both calls build the same request through
 * the private helper, which adds the job id, field id and this node's path to the named operation,
 * and the reply goes to the caller's callback.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.content.Context;

import com.prilavio.vpsxprint.callbacks.RequestResponseCallback;
import com.prilavio.vpsxprint.securescan.SecureScanRequest;

/** A folder (or leaf, or file) of a tree field; paths are "/"-separated and "" is the root. */
public class TreeNode {
    public String name;
    /**
     * A new node starts at the root until a path is set.
     */
    public String path = "";
    public boolean isLeaf;
    public boolean isFile;

    /** The node at this path; for a leaf or a file the reply's list holds its folder's nodes. */
    public void getSelectedNode(Context context, String jobId, String fieldId, RequestResponseCallback callback) {
        request("GetSelectedNode", jobId, fieldId).issue(callback);
    }

    /** The reply's list holds the nodes inside this folder. */
    public void getChildNodes(Context context, String jobId, String fieldId, RequestResponseCallback callback) {
        request("GetChildNodes", jobId, fieldId).issue(callback);
    }

    private SecureScanRequest request(String operation, String jobId, String fieldId) {
        SecureScanRequest request = new SecureScanRequest(operation);
        request.jobId = jobId;
        request.fieldId = fieldId;
        request.path = path;
        return request;
    }
}
