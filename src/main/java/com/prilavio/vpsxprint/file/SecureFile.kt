/*
 * Encrypts local files into the unprinted directory and decrypts encrypted files so they can be
 * viewed, handing the cryptography itself to the shared CryptoManager. For encryption,
 * requestEncrypt checks the input and copies it to a temp file on the caller's thread. It then
 * encrypts that copy on an IO coroutine into a suffixed output file, and on success strips the
 * suffix, deletes the copy and moves the result into the unprinted directory. requestBrowse
 * decrypts on an IO coroutine only when isEncrypted says so, and otherwise returns the file
 * unchanged. Both requests call FileUtility.clearTempDirectory first, and both pass a lambda
 * reading shouldCancel so that the crypto work can poll it for cancellation.
 */
package com.prilavio.vpsxprint.file

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap

import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.screens.views.VxNotificationView

import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each instance picks up the three crypto singletons when it is built and owns its own cancel
 * flag, so setting shouldCancel affects only requests started from that instance.
 */
class SecureFile {

    private val cryptoManager = CryptoManager.instance
    private val asymmetricEncryption = AsymmetricEncryption.getInstance()
    private val symmetricEncryption = SymmetricEncryption.instance
    /**
     * Volatile so that a write from another thread is seen by the `{ shouldCancel }` lambdas
     * evaluated on the IO dispatcher.
     */
    @Volatile
    var shouldCancel = false


    companion object {
        /**
         * Passed to createFileWithSuffix for the in-progress output name and to
         * removeSuffixFromFile once encryption succeeds, so the finished file never carries it.
         */
        val encryptFileSuffix = "_encrypted"

        /**
         * Fire-and-forget and returns at once; each call builds a fresh SecureFile, so no cancel
         * flag is shared between calls. Progress goes to the user session keyed by the file's URL,
         * and failures are only logged.
         */
        fun prepareFile(file: VxFile, context: Context) {
            // In any other build flavor this method does nothing at all.
            if (setOf("appstore", "hpadvance").contains(BuildConfig.FLAVOR)) {
                CoroutineScope(Dispatchers.IO).launch {
                    // Begin the encryption request
                    val secureFile = SecureFile()
                    // requestEncrypt launches its own IO coroutine for the encryption, so this
                    // outer coroutine only keeps the input checks and temp copy off the caller's
                    // thread.
                    secureFile.requestEncrypt(
                        file,
                        progress = { percentage ->
                            // Update encryption progress
                            VxApplication.getUserSession().updateEncryptionStatus(file.toURI().toURL(), percentage)
                        },
                        completion = { result ->
                            result.onSuccess {
                                // Mark encryption process as complete when result is successful
                                Message.issue("Encryption completed : $it")
                                // requestEncrypt's completion wrapper has already reset this
                                // file's status to 0.0 before calling here, so on success the
                                // final value written is 100.0.
                                VxApplication.getUserSession().updateEncryptionStatus(file.toURI().toURL(), 100.0)
                                // setPackage limits the RefreshDocumentList broadcast to this
                                // app's own receivers.
                                context.sendBroadcast(
                                    Intent("RefreshDocumentList")
                                        .setPackage(context.packageName)
                                )
                            }
                            result.onFailure { error ->
                                Message.issue("Encryption failed: $error")
                            }

                        }
                    )
                }
            }
        }

    }


    /**
     * Regenerates the asymmetric keys first, then the symmetric key.
     */
    fun recreateKeys() {
        asymmetricEncryption.regenerateKeys()
        symmetricEncryption.regenerateKey()
    }

    private fun encrypt(
        file: VxFile,
        outputFile: VxFile,
        type: CryptoManager.EncryptionType,
        progress: (Double) -> Unit,
        completion: (Result<Boolean>) -> Unit,
        isCancelled: () -> Boolean
    ) {
        // Thin pass-through; progress, completion and cancellation polling are all driven by
        // CryptoManager.
        cryptoManager.encrypt(file, outputFile, type, progress, completion, isCancelled)
    }

    private fun decrypt(
        file: VxFile,
        progress: (Double) -> Unit,
        completion: (Result<VxFile>) -> Unit,
        isCancelled: () -> Boolean
    ) {
        // Unlike encrypt, the output file is chosen by CryptoManager and returned through the
        // completion result.
        cryptoManager.decrypt(file, progress, completion, isCancelled)
    }

    fun isEncrypted(file: VxFile): Boolean {
        return cryptoManager.isEncrypted(file)
    }

    /**
     * The completion thread depends on the input: for a plain file it runs synchronously on the
     * caller's thread with the same file, and for an encrypted file it runs on an IO thread with
     * the decrypted file. Progress is reported only in the encrypted case.
     */
    fun requestBrowse(
        file: VxFile,
        progress: (Double) -> Unit,
        completion: (Result<VxFile>) -> Unit
    ) {
        val context = VxApplication.getContext()
        // Runs before the encryption check, so the temp directory is cleared even when the file
        // turns out to be plain.
        FileUtility.clearTempDirectory(context)

        if (isEncrypted(file)) {
            CoroutineScope(Dispatchers.IO).launch {
                decrypt(
                    file,
                    progress,
                    completion = { result ->
                        result.onSuccess {
                            // The result is forwarded unchanged, so callers receive exactly the
                            // VxFile that CryptoManager produced.
                            Message.issue("requestBrowse - Decryption completed - Output file: $it")

                            // Call the original completion handler
                            completion(result)
                        }
                        result.onFailure { exception ->
                            // Handle error based on exception type
                            if (exception is FileCryptoException) {
                                // A FileCryptoException's own message becomes the notification
                                // title with an empty detail; any other error gets the generic
                                // DecryptionFailed title with the exception message as detail.
                                VxNotificationView.post(exception.localizedMessage, "")
                            } else {
                                VxNotificationView.post(
                                    VxApplication.getContext().getString(R.string.DecryptionFailed),
                                    exception.localizedMessage
                                )
                            }
                            Message.issue("requestBrowse - Decryption failed - ${exception.message}")

                            // Call the original completion handler with the failure result
                            completion(result)
                        }
                    },
                    isCancelled = { shouldCancel }
                )
            }
        } else {
            // File isn't encrypted
            completion(Result.success(file))
        }
    }

    /**
     * Each early exit below only logs and returns without calling completion, so the caller gets
     * no result at all in those cases. The existence check, in-use check and copy run on the
     * calling thread.
     */
    fun requestEncrypt(file: VxFile, progress: (Double) -> Unit, completion: (Result<Boolean>) -> Unit) {
        // Read once up front, so a later change in the session does not affect a request already
        // started.
        val encryptionType = VxApplication.getUserSession().mxSysInfo.fileEncryptionType
        Message.issue("requestEncrypt - encryptionType: $encryptionType")

        val context = VxApplication.getContext()
        FileUtility.clearTempDirectory(context)

        // Early exit checks
        if (!file.exists()) {
            Message.issue("requestEncrypt - INPUT file does not exist")
            return
        }

        if (FileUtility.isFileInUse(file)) {
            Message.issue("requestEncrypt - INPUT file in use")
            return
        }

        // Create a temporary copy for encryption
        val tempFile = FileUtility.tempFilePath(file)
        if (tempFile == null) {
            Message.issue("requestEncrypt - Error creating TEMP file for encrypt")
            return
        }
        // The copy's outcome is judged by the existence check that follows rather than by any
        // return value.
        FileUtility.copyFile(file, tempFile)
        if (!tempFile.exists()) {
            Message.issue("requestEncrypt - TEMP file not found after copy")
            return
        }
        val outputFile = FileUtility.createFileWithSuffix(tempFile, encryptFileSuffix)
        Message.issue("TEMP file: $tempFile, OUTPUT file: $outputFile")

        // The completion wrapper resets the original file's status to 0.0 before handling either
        // success or failure.
        CoroutineScope(Dispatchers.IO).launch {
            // Perform encryption using the temporary file, add progress completion
            encrypt(
                tempFile,
                outputFile,
                encryptionType!!,
                progress = progress,
                completion = { result ->
                    VxApplication.getUserSession().updateEncryptionStatus(file.toURI().toURL(), 0.0)
                    result.onSuccess {
                        // Handle successful encryption
                        Message.issue("requestEncrypt - Encryption successful: $outputFile")

                        // The temp copy is deleted before the rename, so the stripped name is free
                        // even if it equals the temp copy's own path.
                        val outputFileUpdated = FileUtility.removeSuffixFromFile(outputFile, encryptFileSuffix)

                        // Delete the source (temp) file
                        val isDeleted = tempFile.delete()
                        // A failed delete is only logged; the flow continues to the rename.
                        if (isDeleted) {
                            Message.issue("requestEncrypt - Source file deleted: $tempFile")
                        } else {
                            Message.issue("requestEncrypt - Failed to delete source file: $tempFile")
                        }

                        // Attempt to rename the output file to the suffix-removed name
                        if (outputFile.renameTo(outputFileUpdated)) {
                            // Prepare destination path and Update dest directory
                            val destDir = Directory.unprinted().path
                            // Keeps the file name but places it in the unprinted directory.
                            val destFile = FileUtility.updateDirectory(outputFileUpdated, destDir)

                            // Any existing file at the destination is deleted first so the move
                            // does not collide with an earlier copy.
                            Message.issue("requestEncrypt - Moving INPUT: $outputFileUpdated to DEST: $destFile")

                            // Remove file from unprinted if already exists
                            FileUtility.deleteFile(destFile)

                            // Move to unprinted
                            FileUtility.moveFile(outputFileUpdated, destFile)

                            // Success is reported once moveFile has been called; its outcome is
                            // not checked here.
                            completion(Result.success(true))
                        } else {
                            // Error occurred while renaming the file
                            Message.issue("requestEncrypt - Rename of files without encrypted suffix FAILED")
                            // By this point the temp copy is already deleted, and the suffixed
                            // output is left where it was written.
                            completion(Result.failure(FileCryptoException.RenameFileFailed()))
                        }
                    }
                    result.onFailure { error ->
                        // Handle encryption failure
                        Message.issue("requestEncrypt - Encryption failed: ${error.message}")
                        // The error is forwarded unchanged after logging.
                        completion(Result.failure(error))
                    }
                },
                isCancelled = { shouldCancel }
            )
        }
    }

    /**
     * Posted to the main looper because it is typically called from requestBrowse's completion,
     * which may run on an IO thread.
     */
    fun browseFile(browseFile: VxFile) {
        Handler(Looper.getMainLooper()).post {
            val mime = MimeTypeMap.getSingleton()
            val mimeType = mime.getMimeTypeFromExtension(browseFile.extension) ?: "*/*"
            VxFile.viewFile(VxApplication.getContext(), browseFile, mimeType)
        }
    }

    // Method used for testings
    @Throws(
        FileCryptoException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Runs the stored-key checks and then the basic round trips for both ciphers in a fixed order;
     * the declared exceptions propagate to the caller unhandled.
     */
    fun test() {
        println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%")
        println("----------------------------------------------------------------------------------")
        println("   Asymmetric - KEY TEST")
        println("----------------------------------------------------------------------------------")
        asymmetricEncryption.storedKeyTest()

        println("----------------------------------------------------------------------------------")
        println("   Symmetric - KEY TEST")
        println("----------------------------------------------------------------------------------")
        symmetricEncryption.storedKeyTest()

        println("----------------------------------------------------------------------------------")
        println("   Asymmetric - RSA")
        println("----------------------------------------------------------------------------------")
        asymmetricEncryption.basicTest()

        println("----------------------------------------------------------------------------------")
        println("   Symmetric - AES")
        println("----------------------------------------------------------------------------------")
        symmetricEncryption.basicTest()
        println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%")
    }

    /**
     * Method will test the encrypt/decrypt request.
     */
    fun performTest(file: VxFile) {
        val context = VxApplication.getContext()
        FileUtility.clearTempDirectory(context)
        // Decrypts and opens encrypted files and encrypts plain ones, so calling it twice on the
        // same path exercises both directions.
        if (isEncrypted(file)) {
            requestBrowse(
                file,
                progress = { percentage ->
                    // Print progress
                    println("Decryption progress: ${String.format("%.2f", percentage)}%")
                },
                completion = { result ->
                    result.onSuccess { outputFile ->
                        // Browse
                        browseFile(outputFile)
                    }
                    result.onFailure { error ->
                        println("Decryption failed: ${error.message}")
                    }
                }
            )
        } else {
            // Only progress is printed; the completion result is ignored, so failures are visible
            // only through requestEncrypt's own log messages.
            requestEncrypt(
                file,
                progress = { percentage ->
                    // Print progress
                    println("Encryption progress: ${String.format("%.2f", percentage)}%")
                },
                completion = { result ->
                }
            )
        }
    }
}
