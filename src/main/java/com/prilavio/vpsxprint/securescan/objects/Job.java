/*
 * A scan job the document is uploaded into. upload checks the file, shows progress, and issues a
 * ScanUpload whose file is the body. The reply posts an error or success banner, may delete the
 * scanned file, clears the session's incoming document on success and always closes the upload
 * screen. uploadRequest holds the call while it runs.
 */
package com.prilavio.vpsxprint.securescan.objects;

import android.app.Activity;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.VxFile;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.requests.VxRequest;
import com.prilavio.vpsxprint.screens.views.VxNotificationView;
import com.prilavio.vpsxprint.securescan.SecureScanRequest;

import java.io.File;

/** A scan job of the secure-scan server; the scanned (or chosen) document is uploaded into it. */
public class Job {
    public String id;
    public String title;
    public String description;
    /** The upload in progress (cancellable), null when none is. */
    public VxRequest uploadRequest;

    /** The upload call: the file is the body, the session, job and file name travel as query parameters. */
    static class ScanUpload extends SecureScanRequest implements VxRequest.RawBody {
        /**
         * Only the request body uses the file, through rawBody.
         */
        private final transient File file;
        public String fileName;

        ScanUpload(String jobId, File file, String fileName) {
            super("UploadScan");
            this.jobId = jobId;
            this.file = file;
            this.fileName = fileName;
        }

        @Override
        public File rawBody() { return file; }
    }

    /**
     * Uploads the file into this job, showing progress on the upload screen (activity), which closes when the
     * server answers. A scanned PDF is deleted afterwards unless saveDocAfterScan; a chosen document is kept.
     */
    public void upload(Activity activity, VxFile file, VxDocument document, boolean saveDocAfterScan) {
        TextView progress = activity.findViewById(R.id.progress_text);
        // A missing file is reported in a banner and the screen closes without a server call.
        if (file == null || !file.exists()) {
            VxNotificationView.post(activity.getString(R.string.Error), activity.getString(R.string.ScanFileNotFound));
            activity.finish();
            return;
        }
        if (progress != null) progress.setText(R.string.UploadingScan);
        // The document's name is preferred, and the file's own name is used only when there is no
        // document or it has no name.
        String name = document != null && document.name != null ? document.name : file.getName();
        uploadRequest = new ScanUpload(id, file, name).issue((request, response) -> {
            // Cleared first, so nothing is left to cancel once the server has answered.
            uploadRequest = null;
            Object reply = response.xmlParser.parseObject;
            if (reply instanceof SoapFault) {
                VxNotificationView.post(activity.getString(R.string.Error), ((SoapFault) reply).message);
            } else {
                VxNotificationView.postInfo(activity.getString(R.string.ScanUploaded), name);
                // only a PDF made by the scan screens is removed; "save after scan" keeps it
                if (!saveDocAfterScan && name.startsWith("ScannedDocument_")) file.delete();
                VxApplication.getUserSession().incomingDocument = null;
            }
            // The upload screen always closes, after a fault as well as a success.
            activity.finish();
        });
    }
}
