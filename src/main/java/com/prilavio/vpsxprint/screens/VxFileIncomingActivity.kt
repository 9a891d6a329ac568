package com.prilavio.vpsxprint.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.VxFileOutputStream
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.file.Directory
import com.prilavio.vpsxprint.file.SecureFile
import com.prilavio.vpsxprint.objects.VxDocument
import com.prilavio.vpsxprint.requests.MxMimeType
import com.prilavio.vpsxprint.session.login.LoginConnectActivity
import com.microsoft.intune.mam.client.app.MAMActivity
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement
import java.net.URLDecoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 *
 * VxFileIncomingActivity
 *
 * Invoked 'open with' / share:
 * takes the shared document or text
 * and stores it as a file in the unprinted folder
 *
 */

class VxFileIncomingActivity : MAMActivity() {

    /**
     * Shared by importData, importRawText and routeToLogin; routeToLogin opens the stored file by
     * this name, so it must hold the final unique name before routing.
     */
    private var fileName: String? = ""

    public override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        VxInitialize.initializeActivity(this)
        if (setOf("appstore", "intune", "hpadvance", "hpadvanceintune").contains(BuildConfig.FLAVOR)) {
            importData()
        } else {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.Error)
                .setMessage(R.string.FailedToCreateFile)
                .setPositiveButton(R.string.OK, null)
                .show()
            Message.issue("GD Secure File Import Failed")
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Import the raw text
     * When raw text is shared there is often no associated file,
     * so here we create a file from the text
     *
     * The file is always stored within the app (unprinted folder)
     *
     * Basic flow:
     * share doc/text ==> app ==> create file ==> select a printer & print
     */
    private fun importRawText(mimeType: String, importData: String): Boolean {
        // Without a subject the name is built from the current time, with the US locale so the
        // digits stay ASCII.
        if (fileName.isNullOrEmpty()) {
            val sdf = SimpleDateFormat(
                "yyyy-MM-dd_HH:mm:ss", Locale.US
            )
            fileName = sdf.format(Date())
        }
        // An extension is added only when the name has no dot at all; any name that already
        // contains a dot is kept as is.
        if (!fileName!!.contains(".") && mimeType.isNotEmpty()) {
            val ext = MxMimeType.getExtensionForMimeType(mimeType)
            if (ext!!.isNotEmpty()) {
                fileName = "$fileName.$ext"
            } else {
                Message.issue("Extension NOT FOUND")
            }
        }
        // routeToLogin later reopens the file by exactly this returned name.
        fileName = VxDocument.getUniqueDocumentName(fileName)
        try {
            val file = VxFile(Directory.unprinted().path, fileName)
            val outputStream = VxFileOutputStream(file)
            // Kotlin's toByteArray encodes as UTF-8, so the size is the byte count, which is
            // larger than the character count for non-ASCII text.
            val size = importData.toByteArray().size
            val buffer = importData.toByteArray()
            outputStream.write(buffer, 0, size)
            outputStream.close()
        } catch (e: Exception) {
            Message.logException("importRawText", "Creating file from text string", e)
            // Returning false keeps importData from routing to login.
            return false
        }
        return true
    }

    /** ----------------------------------------------------------------------------------------
     * Reduce a supplied name to its final path segment so the file stays in its folder
     */
    private fun lastPathSegment(name: String?): String? {
        // A null name stays null. "a/b/report.pdf" becomes "report.pdf". "." and ".." become empty
        // so callers fall back to another name.
        val base = name?.substringAfterLast('/') ?: return name
        return if (base == "." || base == "..") "" else base
    }

    /** ----------------------------------------------------------------------------------------
     * routeToLogin
     * created file, prepare the file & send user to login page
     */
    private fun routeToLogin() {
        val loginIntent = Intent(this@VxFileIncomingActivity, LoginConnectActivity::class.java)
        val document = VxDocument()
        val parentDir = VxFile(Directory.unprinted().path)
        val srcFile = VxFile(parentDir.path, fileName)
        SecureFile.prepareFile(srcFile, this@VxFileIncomingActivity)
        document.name = fileName
        document.size = srcFile.length().toString()
        document.date = DateFormat.getDateInstance().format(Date(srcFile.lastModified()))
        loginIntent.putExtra("mxDocument", document)
        startActivity(loginIntent)
        // Finishing keeps Back from returning to this import screen.
        finish()
    }

    /** -----------------------------------------------------------------------------------------
     * Perform the actual file/text import
     * A shared clip item may hold raw text rather than a document;
     * in that case a document file is created from the text
     */
    private fun importData() {
        val action = intent.action
        val mimeType = intent.type
        var docUri = Uri.parse("")
        // Only ACTION_SEND with a type is read, and only the first clip item is used.
        if (Intent.ACTION_SEND == action && mimeType != null) {
            val clipItem =
                if (intent.clipData != null) intent.clipData!!.getItemAt(0)
                else null
            // An item without a URI is treated as shared text. With neither a URI nor text there
            // is nothing to import.
            if (clipItem?.uri == null) {
                if (clipItem?.text == null) {
                    Toast.makeText(
                        applicationContext,
                        "Error receiving document",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                    return
                } else {
                    intent.extras?.let {
                        // The subject becomes the file name, reduced to its last segment so the
                        // file stays in the unprinted folder.
                        fileName = lastPathSegment(it.getString(Intent.EXTRA_SUBJECT, ""))
                    }
                    val importData = clipItem.text.toString()
                    if (importRawText(mimeType, importData)) {
                        routeToLogin()
                    }
                    // Returns whatever the text import result, so the stream copy below never runs
                    // for shared text.
                    return
                }
            } else {
                docUri = clipItem.uri
            }
        }
        try {
            val cursor = MAMContentResolverManagement.query(
                contentResolver,
                docUri,
                null,
                null,
                null,
                null
            )
            // The provider's display name is preferred over anything taken from the URI itself.
            // use closes the cursor, also when it is empty or reading the name throws.
            cursor?.use {
                if (cursor.moveToFirst()) {
                    fileName = lastPathSegment(
                        cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        )
                    )
                }
            }

            // Falls back to the URI's last segment, percent-decoded, so "My%20File.pdf" becomes
            // "My File.pdf".
            if (fileName.isNullOrEmpty()) { // as a last resort
                val file = VxFile(docUri.toString())
                fileName = lastPathSegment(URLDecoder.decode(file.name, "UTF-8"))
            }

            fileName = VxDocument.getUniqueDocumentName(fileName)
            val newFile = VxFile(Directory.unprinted().path, fileName)
            // use closes both streams even if the copy throws.
            VxFileOutputStream(newFile).use { outputStream ->
                MAMContentResolverManagement.openInputStream(contentResolver, docUri)
                    .use { inputStream ->
                        val buffer = ByteArray(4096)
                        var bytesRead: Int
                        // Copies in 4096-byte chunks until read returns -1.
                        while (inputStream!!.read(buffer).also { bytesRead = it } >= 0) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                    }
            }
        } catch (e: Exception) {
            Message.logException("VxFileIncomingActivity", "", e)
            // A file that could not be read is not sent on to printing.
            Toast.makeText(applicationContext, "Error receiving document", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        routeToLogin()
    }
}
