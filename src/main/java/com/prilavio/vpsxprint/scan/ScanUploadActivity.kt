/*
 * Takes a document passed in the launch intent, picks the file to send, optionally decrypts it,
 * and hands it to a Job for upload, with a cancel control. onMAMCreate reads the intent extras and
 * calls processUploadRequest. That resolves the input file, and prepareFileForUpload then chooses
 * the upload file, either at once or later in an asynchronous decryption callback, before
 * issueUploadRequest creates the Job. The cancel and back handlers share the job field: they show
 * a confirmation dialog only while the job's uploadRequest is non-null, and otherwise just finish.
 */
package com.prilavio.vpsxprint.scan

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.databinding.ActivityScanUploadBinding
import com.prilavio.vpsxprint.file.FileUtility
import com.prilavio.vpsxprint.file.SecureFile
import com.prilavio.vpsxprint.objects.VxDocument
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.securescan.objects.Job
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity

class ScanUploadActivity : MAMAppCompatActivity() {

    private var jobId: String? = null
    private var uploadDocument: VxDocument? = null
    /**
     * Stays true unless the intent carries the extra, because getBooleanExtra also falls back to
     * true.
     */
    private var saveDocAfterScan = true

    /**
     * Assigned only in issueUploadRequest, so it stays null until an upload is actually issued.
     */
    private var job: Job? = null
    private lateinit var binding: ActivityScanUploadBinding
    private var inputFile: VxFile? = null
    /**
     * The file actually sent: the decrypted result when the input is encrypted, otherwise
     * inputFile itself.
     */
    private var uploadFile: VxFile? = null
    private var secureFile: SecureFile? = null

    override fun onMAMCreate(savedInstanceState: Bundle?) {

        super.onMAMCreate(savedInstanceState)

        binding = ActivityScanUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)

        title = ""

        // Light styling is applied first and then overwritten below when dark mode is on.
        binding.scanUploadLayout.setBackgroundResource(R.drawable.shape_scan_upload_light)
        binding.progressText.setTextColor(ContextCompat.getColor(this, R.color.medium_gray))
        binding.cancelButton.setTextColor(ContextCompat.getColor(this, R.color.black))

        if (VxInterface.isDarkMode(this)) {
            binding.scanUploadLayout.setBackgroundResource(R.drawable.shape_scan_upload_dark)
            binding.progressText.setTextColor(ContextCompat.getColor(this, R.color.gray))
            binding.cancelButton.setTextColor(ContextCompat.getColor(this, R.color.white))
        }

        // Any exception while reading the extras closes the screen, and the return keeps
        // processUploadRequest from running.
        try {
            jobId = intent.getStringExtra("JobID")
            // On API 33 and above the typed lookup is used; older versions use the untyped call
            // with a safe cast, so a wrong type yields null.
            uploadDocument = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("UploadDocument", VxDocument::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("UploadDocument") as? VxDocument
            }

            saveDocAfterScan = intent.getBooleanExtra("SaveDocAfterScan", true)
        } catch (_: Exception) {
            finish()
            return
        }
        processUploadRequest()
    }

    private fun processUploadRequest() {
        inputFile = VxDocument.getFileFromDocumentObject(uploadDocument)
        prepareFileForUpload()
    }

    private fun prepareFileForUpload() {
        Message.issue("prepareFileForUpload - inputFile - $inputFile")

        // encrypted input is only handled when the build flavour is among the listed variants
        val checkEncryption = setOf("appstore", "hpadvance").contains(BuildConfig.FLAVOR)

        // When uploadDocument is null nothing further happens: no Job is created and the screen
        // stays open.
        uploadDocument?.let {

            if (checkEncryption) {
                // Clear temporary directory
                FileUtility.clearTempDirectory(this)
                secureFile = SecureFile()

                // check encryption
                inputFile?.let { input ->

                    if (secureFile!!.isEncrypted(input)) {
                        // Decryption is asynchronous, so the upload starts only from the
                        // completion handler, which runs on the UI thread.
                        secureFile?.requestBrowse(input, { percent ->
                            // progress update
                            runOnUiThread {

                            }
                        }, { result ->
                            // completion handler
                            runOnUiThread {

                                result.onSuccess { decryptedFile ->
                                    uploadFile = decryptedFile
                                    Message.issue("prepareFileForUpload - uploadFile - $uploadFile")
                                    issueUploadRequest()
                                }

                                // On failure the error message is posted and no Job is created, so
                                // cancel or back simply finish.
                                result.onFailure { error ->
                                    VxNotificationView.post(error.message, "")
                                }
                            }

                        })
                    } else {
                        // not encrypted, upload the input file directly
                        uploadFile = inputFile
                        issueUploadRequest()
                    }
                } ?: run {
                    // A null inputFile is passed through as a null uploadFile rather than stopping
                    // the upload.
                    uploadFile = inputFile
                    issueUploadRequest()
                }

            } else {
                uploadFile = inputFile
                issueUploadRequest()
            }
        }
    }

    private fun issueUploadRequest() {
        Message.issue("issueUploadRequest - uploadFile - $uploadFile")
        // A new Job is built on each call, keyed by the jobId read from the intent.
        job = Job().apply {
            id = jobId
        }
        job?.upload(this, uploadFile, uploadDocument, saveDocAfterScan)
    }

    /**
     * The View argument is unused; onBackPressed calls this method with null.
     */
    fun cancelButtonClicked( view: View?) {
        job?.let {
            if (it.uploadRequest != null) {
                try {
                    // Yes cancels the request, clears uploadRequest and the session's
                    // incomingDocument, then finishes. Any exception while building or showing the
                    // dialog is swallowed, and the screen stays open.
                    MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.CancelScan)
                        .setPositiveButton(R.string.Yes) { _, _ ->
                            //  cancel upload request
                            job!!.uploadRequest.cancel()
                            VxNotificationView.post(resources.getString(R.string.ScanCancelled), null)
                            job!!.uploadRequest = null
                            VxApplication.getUserSession().incomingDocument = null
                            finish()
                        }
                        .setNegativeButton(R.string.No, null)
                        .show()
                } catch (e: Exception) { }
            } else {
                finish()
            }
        } ?: run {
            finish()
        }
    }

    override fun onBackPressed() {
        job?.let {
            if (it.uploadRequest != null) {
                // Yes here calls cancelButtonClicked, which shows its own confirmation dialog, so
                // a back press asks twice before cancelling.
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.CancelScan)
                    .setPositiveButton(R.string.Yes) { _, _ ->
                        //  cancel upload request
                        cancelButtonClicked(null)
                    }
                    .setNegativeButton(R.string.No, null)
                    .show()
            } else {
                // With no pending upload request, back closes the screen at once.
                finish()
            }
        } ?: run {
            finish()
        }
    }

}
