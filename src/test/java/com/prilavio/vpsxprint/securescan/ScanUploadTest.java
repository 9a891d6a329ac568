/*
 * Scans from a job's field list and follows the result to the server. scanFrom and finish walk
 * through the scan screens, and ScanFixture captures a page in between. The first test checks that
 * the uploaded PDF carries the job's id and field values and is byte-for-byte the saved file. The
 * second holds the server's UploadScan operation open so that the upload can be cancelled while it
 * runs.
 */
package com.prilavio.vpsxprint.securescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.TestSupport;
import com.prilavio.vpsxprint.VxApplication;
import com.prilavio.vpsxprint.appconfig.Config;
import com.prilavio.vpsxprint.file.Directory;
import com.prilavio.vpsxprint.objects.VxDocument;
import com.prilavio.vpsxprint.scan.ScanFixture;
import com.prilavio.vpsxprint.scan.ScanPreviewListActivity;
import com.prilavio.vpsxprint.scan.ScanUploadActivity;
import com.prilavio.vpsxprint.scan.ShadowPdfDocument;
import com.prilavio.vpsxprint.securescan.screens.JobFieldListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.printserver.ScanOps;

/** Issue 9, job 3: Scan from a job, and the PDF is uploaded into that job with the job's field values. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowPdfDocument.class)
public class ScanUploadTest extends SecureScanFixture {
    @Before
    public void settings() {
        // Saving after a scan starts off in every test; the first test turns it on through the
        // settings row.
        Config.scanPrompt = "SCAN";
        Config.saveDocAfterScan = false;
    }

    /** Scan from the job's field list opens the scan screens for that job. */
    private ScanPreviewListActivity scanFrom(String job, String jobId) {
        // Checks that the scan intent carries the job's id, so the upload goes into that job.
        JobFieldListActivity fields = job(jobList().get(), job).get();
        fields.findViewById(R.id.scan_button).performClick();
        Intent intent = ScanFixture.next(fields);
        assertEquals(jobId, intent.getStringExtra("JobID"));
        return start(intent, ScanPreviewListActivity.class).get();
    }

    /** Done in the scan screen's bottom bar starts the upload screen. */
    private ScanUploadActivity finish(ScanPreviewListActivity preview) {
        // Done starts the upload screen, which runs the upload and finishes when it is done.
        preview.findViewById(R.id.scan_bottom_button).performClick();
        return start(ScanFixture.next(preview), ScanUploadActivity.class).get();
    }

    @Test
    public void scannedPdfIsUploadedIntoTheJobWithItsFieldValuesAndSaved() throws Exception {
        // Field 1 of job 1 is the format field; the value is set on the server before the job
        // opens so that the app reads it and sends it with the upload under the key "format".
        scan.jobs.get(1).fields.get(1).values.add("pdfa");
        ScanPreviewListActivity preview = scanFrom("Scan to archive", "job-archive");
        // The click goes to the row that holds the label, which turns saving on, so exactly one
        // PDF is kept locally.
        ScanFixture.capture(preview, Color.RED, 60, 80);
        ((View) preview.findViewById(R.id.settings_save_doc_after_scan_label).getParent()).performClick();
        ScanUploadActivity upload = finish(preview);
        TestSupport.waitFor(upload::isFinishing);

        assertEquals(1, scan.uploads.size());
        ScanOps.Upload kept = scan.uploads.get(0);
        assertEquals("job-archive", kept.jobId);
        assertEquals(List.of("pdfa"), kept.fieldValues.get("format"));
        File[] pdfs = ScanFixture.pdfs();
        assertEquals(1, pdfs.length);
        // The uploaded name and bytes match the saved file, so the same PDF was both saved and
        // uploaded.
        assertEquals(pdfs[0].getName(), kept.fileName);
        assertArrayEquals(Files.readAllBytes(pdfs[0].toPath()), kept.data);
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // The upload's reply is held, so the upload is still running when it is cancelled.
        server.op("securescan/UploadScan", r -> { held.await(5, TimeUnit.SECONDS); return null; });
        File shared = new File(Directory.unprinted(), "invoice.jpg");
        Files.write(shared.toPath(), "JFIF".getBytes());
        // An incoming shared document is set before the scan; it must be cleared once the upload
        // is cancelled.
        VxApplication.getUserSession().incomingDocument = VxDocument.getDocumentFromFile(shared);
        ScanUploadActivity upload = finish(scanFrom("Scan to e-mail", "job-mail"));
        // Cancels only after the server has logged the upload request, so the cancel happens
        // mid-upload.
        TestSupport.waitFor(() -> server.log.contains("request securescan/UploadScan (alice)"));

        // back asks first; No goes on uploading
        upload.onBackPressed();
        // Back only asks for confirmation, and No leaves the upload running; the cancel button
        // asks again, and Yes finishes the screen.
        assertFalse(upload.isFinishing());
        ScanFixture.answer(DialogInterface.BUTTON_NEGATIVE);
        upload.findViewById(R.id.cancel_button).performClick();
        ScanFixture.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(upload.isFinishing());

        // Releasing the server lets the late reply arrive. The only notification is ScanCancelled,
        // so the reply was never shown.
        held.countDown();
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        // the upload's reply never reached the app
        assertEquals(List.of(upload.getString(R.string.ScanCancelled)), notifications());
        assertNull(VxApplication.getUserSession().incomingDocument);
    }
}
