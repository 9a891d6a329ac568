/*
 * Encrypts and decrypts files with an AES-256 GCM key kept in the Android Keystore, and both
 * directions create that key on first use. encryptFile writes a fixed marker and then reads the
 * input in 64 KiB chunks. Each chunk is encrypted on its own with a fresh IV and written as a
 * record: IV length, IV, ciphertext length, ciphertext. decryptFile checks the marker and reads
 * these records back in the same order. Both post progress fractions to the main thread and poll
 * isCancelled between steps, deleting the partial output when cancelled; basicTest and
 * storedKeyTest round-trip short strings and print the results.
 */
package com.prilavio.vpsxprint.file

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SymmetricEncryption {
    /**
     * Read once when the instance is built; its package name forms the key alias.
     */
    private val context: Context = VxApplication.getContext()
    /**
     * GCM with no padding appends the 16-byte tag, so a full 65536-byte chunk encrypts to 65552
     * bytes.
     */
    private val transformation = "AES/GCM/NoPadding"
    /**
     * decryptData builds every GCMParameterSpec with this length, so each chunk must carry a
     * 128-bit tag.
     */
    private val tagSize = 128 // GCM tag size in bits
    /**
     * Used both for the Keystore key and for the in-memory key in basicTest.
     */
    private val keySize = 256
    private val keyStoreType = "AndroidKeyStore"


    companion object {
        /**
         * Built on first access and shared afterwards, so every caller uses the same alias and
         * key.
         */
        val instance: SymmetricEncryption by lazy {
            SymmetricEncryption()
        }
        /**
         * Written as UTF-8 bytes at the start of every encrypted file; decryptFile rejects any
         * file not starting with exactly these bytes.
         */
        val encryptionPrefix = "@#_ENCRS_#@"
    }

    /**
     * The alias comes only from the package name, so every run of the app finds the same key.
     */
    private val alias: String
        get() = context.packageName + ".symmetricAlias"


    /**
     * Runs before every encryption and decryption. It generates a key only when the alias is
     * absent, so files encrypted earlier stay readable.
     */
    private fun ensureKeyExists() {
        if (!doesKeyExist()) {
            generateKey()
            Message.issue("Key generated and stored under alias: $alias")
        } else {
            Message.issue("Key already exist under alias: $alias")
        }
    }

    private fun doesKeyExist(): Boolean {
        val keyStore = KeyStore.getInstance(keyStoreType)
        // The AndroidKeyStore must be loaded before any alias can be queried.
        keyStore.load(null) // No password required for AndroidKeyStore
        return keyStore.containsAlias(alias)
    }

    /**
     * Returns null when the entry under the alias is missing or is not a secret key; the file
     * methods turn null into EncryptionKeyNotFound.
     */
    private fun getKey(): SecretKey? {
        val keyStore = KeyStore.getInstance(keyStoreType)
        keyStore.load(null)

        // Retrieve the key using the unique alias
        val key = keyStore.getKey(alias, null)
        return if (key is SecretKey) key else null
    }


    /**
     * The key material is created inside the Keystore and the returned key is discarded; callers
     * fetch it later through getKey.
     */
    private fun generateKey()
    {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreType)
        // Block mode and padding match the transformation field. The Keystore requires a random IV
        // by default, so encryptData lets the cipher pick one.
        val parameterSpec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM) // Block mode
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE) // No padding
            .setKeySize(keySize) // Set key size
            .build()

        keyGenerator.init(parameterSpec)
        keyGenerator.generateKey()
        Message.issue("AES key generated and stored under alias: $alias")
    }

    /**
     * Files encrypted under the deleted key can no longer be decrypted, because decryptFile always
     * uses whatever key the alias currently holds.
     */
    fun deleteKey() {
        val keyStore = KeyStore.getInstance(keyStoreType)
        keyStore.load(null) // No password required for AndroidKeyStore

        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias)
            Message.issue("Key with alias $alias deleted.")
        } else {
            Message.issue("Key with alias $alias does not exist.")
        }
    }

    /**
     * A new key replaces the old one, so decrypting older files then fails on the tag check with
     * DecryptionFailed.
     */
    fun regenerateKey() {
        deleteKey()
        ensureKeyExists()
    }

    /**
     * A new cipher is initialised for each call, so every chunk gets its own random IV. The
     * returned pair is the IV first and then the ciphertext with its tag.
     */
    private fun encryptData(data: ByteArray, secretKey: SecretKey): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv // Random IV chosen by init
        val encryptedData = cipher.doFinal(data)
        return Pair(iv, encryptedData)
    }

    private fun decryptData(encryptedData: ByteArray, secretKey: SecretKey, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        val gcmSpec = GCMParameterSpec(tagSize, iv)
        // doFinal verifies the tag and throws a GeneralSecurityException on a wrong key, IV or
        // altered data.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
        return cipher.doFinal(encryptedData)
    }

    @Throws(FileCryptoException::class)
    fun encryptFile(inputFile: VxFile, outputFile: VxFile, progress: (Double)-> Unit, isCancelled: (()-> Boolean)) {
        if(!inputFile.exists()) {
            throw FileCryptoException.InputFileNotFound()
        }

        if (isCancelled()) {
            throw FileCryptoException.EncryptionCancelled()
        }

        // Cancellation is checked before the key is touched and again before the output is opened.
        ensureKeyExists()
        val secretKey = getKey() ?: throw FileCryptoException.EncryptionKeyNotFound()

        val inputStream = FileInputStream(inputFile)
        val bufferedInputStream = BufferedInputStream(inputStream)

        // For an empty file the first read returns -1 and the method returns before any division,
        // leaving only the marker in the output.
        val totalSize = inputFile.length()
        var processedSize: Long = 0


        /// Write prefix
        val prefixBytes = encryptionPrefix.toByteArray()

        try {
            if (isCancelled()) {
                throw FileCryptoException.EncryptionCancelled()
            }

            if (!outputFile.exists()) {
                outputFile.createNewFile()
            }
            // FileOutputStream truncates an existing file, so old contents never precede the
            // marker.
            val outputStream = FileOutputStream(outputFile)
            try {
                outputStream.write(prefixBytes)

                // With a 12-byte IV a full chunk becomes a record of 4 + 12 + 4 + 65552 = 65572
                // bytes.
                val buffer = ByteArray(65536)
                var bytesRead = -1

                // The loop is left normally only through the return at end of input; falling out
                // of it means cancellation.
                while (!isCancelled()) {
                    bytesRead = bufferedInputStream.read(buffer)
                    if (bytesRead == -1) {
                        // Returning here still runs both finally blocks, which close the streams
                        // and keep the finished output.
                        return
                    }

                    // Trims the buffer to the bytes read, so a short last chunk does not encrypt
                    // leftover bytes from the previous read.
                    val chunk = buffer.copyOf(bytesRead)
                    val (iv, encryptedChunk) = encryptData(data = chunk, secretKey = secretKey)

                    // Write IV size and IV
                    outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(iv.size).array())
                    outputStream.write(iv)

                    // Write encrypted data size and data
                    outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(encryptedChunk.size).array())
                    outputStream.write(encryptedChunk)

                    processedSize += bytesRead
                    // Based on plaintext bytes. For a 100000-byte file this is 65536 / 100000 =
                    // 0.655 after the first chunk and 1.0 after the second.
                    val fraction = processedSize.toDouble() / totalSize
                    // Progress runs on the main thread asynchronously, so a callback may arrive
                    // after this method has returned.
                    Handler(Looper.getMainLooper()).post {
                        progress(fraction)
                    }
                }

                // Handle Cancelled
                outputStream.close()
                // The stream is closed before deleting, and the throw then tells the caller no
                // output remains.
                outputFile.delete()
                throw FileCryptoException.EncryptionCancelled()

            } finally {
                outputStream.close()
            }
        } finally {
            bufferedInputStream.close()
            inputStream.close()
        }
    }

    @Throws(FileCryptoException::class)
    fun decryptFile(inputFile: VxFile, outputFile: VxFile, progress: (Double)-> Unit, isCancelled: (()-> Boolean)) {
        if(!inputFile.exists()) {
            throw FileCryptoException.InputFileNotFound()
        }

        ensureKeyExists()
        val secretKey = getKey() ?: throw FileCryptoException.EncryptionKeyNotFound()

        val inputStream = FileInputStream(inputFile)
        val bufferedInputStream = BufferedInputStream(inputStream)

        try {
            // Prefix check
            val prefixBytes = encryptionPrefix.toByteArray()
            val prefixBuffer = ByteArray(prefixBytes.size)
            // A file shorter than the marker or starting with other bytes is rejected before any
            // output file is created.
            val bytesRead = bufferedInputStream.read(prefixBuffer)

            if (bytesRead != prefixBytes.size || !prefixBuffer.contentEquals(prefixBytes)) {
                throw FileCryptoException.FileIsNotEncrypted()
            }


            /// Manage Progress
            val totalSize = inputFile.length() - prefixBytes.size
            var processedSize: Long = 0


            /// Main Decryption
            if (!outputFile.exists()) {
                outputFile.createNewFile()
            }

            val outputStream = FileOutputStream(outputFile)
            try {
                // Each pass consumes one record; -1 on its first size read is the only clean end
                // of input.
                while (!isCancelled()) {
                    // Read IV size
                    val sizeBuffer = ByteArray(4)
                    val sizeBytesRead = bufferedInputStream.read(sizeBuffer)
                    if (sizeBytesRead == -1) {
                        break // End of file
                    }
                    if (sizeBytesRead != 4) {
                        throw FileCryptoException.DecryptionFailed()
                    }

                    if (isCancelled()) {
                        throw FileCryptoException.DecryptionCancelled()
                    }

                    val ivSize = ByteBuffer.wrap(sizeBuffer).order(ByteOrder.BIG_ENDIAN).int
                    // A length larger than the whole record area marks a corrupt or foreign file
                    // and is rejected before the array is allocated.
                    if (ivSize < 0 || ivSize > totalSize) {
                        throw FileCryptoException.DecryptionFailed()
                    }
                    val iv = ByteArray(ivSize)
                    if (bufferedInputStream.read(iv) != ivSize) {
                        throw FileCryptoException.DecryptionFailed()
                    }

                    if (isCancelled()) {
                        throw FileCryptoException.DecryptionCancelled()
                    }

                    // Read encrypted data size
                    if (bufferedInputStream.read(sizeBuffer) != 4) {
                        throw FileCryptoException.DecryptionFailed()
                    }
                    val encryptedSize = ByteBuffer.wrap(sizeBuffer).order(ByteOrder.BIG_ENDIAN).int
                    if (encryptedSize < 0 || encryptedSize > totalSize) {
                        throw FileCryptoException.DecryptionFailed()
                    }
                    val encryptedData = ByteArray(encryptedSize)
                    if (bufferedInputStream.read(encryptedData) != encryptedSize) {
                        throw FileCryptoException.DecryptionFailed()
                    }

                    if (isCancelled()) {
                        throw FileCryptoException.DecryptionCancelled()
                    }

                    // Decrypt the data
                    val decryptedData = try { decryptData(encryptedData = encryptedData, secretKey = secretKey, iv = iv) } catch (e: java.security.GeneralSecurityException) { throw FileCryptoException.DecryptionFailed() }
                    outputStream.write(decryptedData)

                    // Counts the record's full size, so after the last record processedSize equals
                    // totalSize and the fraction is 1.0.
                    processedSize += 4 + iv.size + 4 + encryptedData.size
                    val fraction = processedSize.toDouble() / totalSize
                    Handler(Looper.getMainLooper()).post {
                        progress(fraction)
                    }
                }

            } finally {
                outputStream.close()

                // Handle Cancelled
                if (isCancelled()) {
                    outputFile.delete()
                    throw FileCryptoException.DecryptionCancelled()
                }
            }
        } finally {
            bufferedInputStream.close()
            inputStream.close()
        }
    }



    /**
     * Uses an in-memory AES key from the default provider, not the Keystore, so it exercises only
     * encryptData and decryptData. Failures are printed, not thrown.
     */
    fun basicTest() {
        try {
            val keyGenerator = KeyGenerator.getInstance("AES")
            keyGenerator.init(keySize) // Use 128 for smaller keys, 256 for stronger encryption
            val secretKey = keyGenerator.generateKey()
            val inputData = "Hello, world!".toByteArray()

            // Encrypt the data
            val (iv, encryptedBytes) = encryptData(inputData, secretKey)
            println("Encrypted: ${Base64.getEncoder().encodeToString(encryptedBytes)}")

            // Decrypt the data
            val decryptedBytes = decryptData(encryptedBytes, secretKey, iv)
            println("Decrypted: ${String(decryptedBytes)}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works with the Keystore key and creates it if missing. The Base64 encode and decode step
     * shows the ciphertext bytes survive text transport unchanged.
     */
    fun storedKeyTest() {
        try {
            ensureKeyExists()

            // Retrieve the key
            val retrievedSecretKey = getKey()
            println("Retrieved SecretKey: $retrievedSecretKey")

            // A null key throws IllegalArgumentException here, which the catch below prints.
            val secretKey = requireNotNull(retrievedSecretKey) { "Secret key is null" }
            val plainBytes = "Test".toByteArray()

            println("Plain Bytes (Base64): ${Base64.getEncoder().encodeToString(plainBytes)}")

            // Encrypt the bytes
            val (iv, encryptedBytes) = encryptData(plainBytes, secretKey)

            println("IV (Base64): ${Base64.getEncoder().encodeToString(iv)}")
            println("Encrypted Bytes (Raw): ${encryptedBytes.contentToString()}")
            val encodedEncryptedBytes = Base64.getEncoder().encodeToString(encryptedBytes)
            println("Encrypted Bytes (Base64): $encodedEncryptedBytes")

            // Decode from Base64 if necessary
            val decodedEncryptedBytes = Base64.getDecoder().decode(encodedEncryptedBytes)
            println("Decoded Encrypted Bytes (Raw): ${decodedEncryptedBytes.contentToString()}")

            // Decrypt the bytes
            val decryptedBytes = decryptData(decodedEncryptedBytes, secretKey, iv)
            println("Decrypted Bytes (Raw): ${decryptedBytes.contentToString()}")
            println("Decrypted: ${String(decryptedBytes)}")

        } catch (e: Exception) {
            println("Exception: ${e.message}")
            e.printStackTrace() // Log the full stack trace
        }

    }
}
