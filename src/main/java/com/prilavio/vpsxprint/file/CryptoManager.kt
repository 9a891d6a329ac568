/*
 * Chooses between two encryption schemes by comparing a file's first bytes with the prefixes that
 * SymmetricEncryption and AsymmetricEncryption define, and passes encrypt and decrypt requests to
 * one of those two singletons. Each operation does its file work on the calling thread and then
 * posts the completion callback to the main looper, so callers receive their Result on the UI
 * thread. Failures inside the encryptors reach completion as Result.failure rather than being
 * thrown. Decryption writes into a path from FileUtility.tempFilePath and returns that file on
 * success.
 */
package com.prilavio.vpsxprint.file

import android.os.Handler
import android.os.Looper
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.VxFile

class CryptoManager private constructor()
{
    companion object
    {
        // Built on first access; Kotlin's default lazy mode is synchronized, so concurrent first
        // calls still share one instance.
        val instance: CryptoManager by lazy { CryptoManager() }
    }

    private val asymmetricEncryption: AsymmetricEncryption = AsymmetricEncryption.getInstance()
    private val symmetricEncryption: SymmetricEncryption = SymmetricEncryption.instance

    /**
     * The type strings are the external names; fromType returns null for any string that matches
     * no entry.
     */
    enum class EncryptionType(val type: String) {
        None("NONE"),
        Asymmetric_Rsa("ASYMMETRIC"),
        Symmetric_Aes("SYMMETRIC");

        companion object {
            @JvmStatic
            fun fromType(type: String): EncryptionType? {
                return entries.find { it.type == type }
            }
        }
    }

    /**
     * Reads one buffer sized to the longer prefix and compares its start with each prefix. For
     * example, if the prefixes were 4 and 6 bytes long, the buffer would hold 6, and a 5-byte file
     * could still match the 4-byte prefix.
     */
    private fun getEncryptionType(path: String): EncryptionType
    {
        val file = VxFile(path)
        if (!file.exists()) {
            throw FileCryptoException.InputFileNotFound()
        }

        val symmetricEncryptionPrefix = SymmetricEncryption.encryptionPrefix.toByteArray()
        val asymmetricEncryptionPrefix = AsymmetricEncryption.getEncryptionPrefix().toByteArray()

        return file.inputStream().use { inputStream ->
            val buffer = ByteArray(maxOf(symmetricEncryptionPrefix.size, asymmetricEncryptionPrefix.size))
            val bytesRead = inputStream.read(buffer)

            // Throws only when too few bytes were read to match either prefix. An empty file makes
            // read return -1, so it also ends here.
            if (bytesRead < symmetricEncryptionPrefix.size && bytesRead < asymmetricEncryptionPrefix.size) {
                throw FileCryptoException.ReadFileError()
            }

            when {
                // The symmetric prefix is checked first, so it wins if both prefixes match. Buffer
                // bytes past bytesRead stay zero when they are compared.
                buffer.copyOf(symmetricEncryptionPrefix.size).contentEquals(symmetricEncryptionPrefix) -> EncryptionType.Symmetric_Aes
                buffer.copyOf(asymmetricEncryptionPrefix.size).contentEquals(asymmetricEncryptionPrefix) -> EncryptionType.Asymmetric_Rsa
                else -> EncryptionType.None
            }
        }
    }

    fun isEncrypted(file: VxFile): Boolean
    {
        // For these build flavors, every file is reported as unencrypted and the file is never
        // opened.
        if (BuildConfig.FLAVOR in setOf("blackberry", "intune", "hpadvanceintune"))
        {
            return false
        }

        return getEncryptionType(file.path) != EncryptionType.None
    }

    fun encrypt(
        file: VxFile,
        outputFile: VxFile,
        type: EncryptionType,
        progress: (Double) -> Unit,
        completion: (Result<Boolean>) -> Unit,
        isCancelled: () -> Boolean
    )
    {

        // Only the path strings are compared, so two different spellings of the same file pass
        // this check.
        if (file.path == outputFile.path) {
            Message.issue("Input file and output file must be different for encryption.")
            // Invoke the completion on the main thread
            Handler(Looper.getMainLooper()).post {
                completion(Result.failure(FileCryptoException.OutputFileCreationFailed()))
            }
            return
        }

        try
        {
            // The chosen encryptor throws to signal failure or cancellation, which the catch below
            // turns into Result.failure.
            if (type == EncryptionType.Asymmetric_Rsa)
            {
                asymmetricEncryption.encryptFile(file, outputFile, progress, isCancelled)
            }
            else if (type == EncryptionType.Symmetric_Aes)
            {
                symmetricEncryption.encryptFile(file, outputFile, progress, isCancelled)
            }

            Message.issue("Encryption completed successfully: $outputFile")
            Handler(Looper.getMainLooper()).post {
                completion(Result.success(true))
            }
        }
        catch (error: Exception)
        {
            Message.issue("Error during encryption: ${error.message}")
            Message.logException("encrypt", "Encryption Error", error)
            Handler(Looper.getMainLooper()).post {
                completion(Result.failure(error))
            }
        }
    }

    fun decrypt(
        file: VxFile,
        progress: (Double) -> Unit,
        completion: (Result<VxFile>) -> Unit,
        isCancelled: () -> Boolean
    )
    {

        // A null path means no temporary output could be prepared, so the decrypt is reported as
        // failed before the input is read.
        val outputFile = FileUtility.tempFilePath(file)
        if (outputFile == null) {
            Message.issue("Error creating output file for decrypt")
            Handler(Looper.getMainLooper()).post {
                completion(Result.failure(FileCryptoException.OutputFileCreationFailed()))
            }
            return
        }

        // Detection errors such as InputFileNotFound or ReadFileError are not caught here, so they
        // propagate to the caller instead of reaching completion.
        val fileEncryptionType = getEncryptionType(file.path)
        Message.issue("CryptoManager - decrypt - Detected file encryption type: $fileEncryptionType")

        if (fileEncryptionType == EncryptionType.Asymmetric_Rsa) {
            try {
                asymmetricEncryption.decryptFile(file, outputFile, progress, isCancelled)
                Handler(Looper.getMainLooper()).post {
                    completion(Result.success(outputFile))
                }
            } catch (error: Exception) {
                Message.logException("decrypt", "Asymmetric RSA", error)
                Handler(Looper.getMainLooper()).post {
                    completion(Result.failure(error))
                }
            }
        } else if (fileEncryptionType == EncryptionType.Symmetric_Aes) {
            try {
                symmetricEncryption.decryptFile(file, outputFile, progress, isCancelled)
                Handler(Looper.getMainLooper()).post {
                    completion(Result.success(outputFile))
                }
            } catch (error: Exception) {
                Message.logException("decrypt", "Symmetric AES", error)
                Handler(Looper.getMainLooper()).post {
                    completion(Result.failure(error))
                }
            }
        }
    }
}
