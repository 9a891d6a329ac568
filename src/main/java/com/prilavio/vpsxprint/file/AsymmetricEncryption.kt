/*
 * Encrypts and decrypts files with a per-file AES key that is sealed by an RSA key pair kept in
 * AndroidKeyStore under a package-specific alias. encryptFile creates the key pair on first use,
 * seals a new AES key with OAEP and then writes the file chunk by chunk. Each chunk gets its own
 * GCM cipher. decryptFile reverses this with the stored private key and readBlock. Both methods
 * post progress fractions to the main thread, poll isCancelled before each chunk and delete the
 * output on any failure.
 */
package com.prilavio.vpsxprint.file

import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Hybrid file encryption: each file gets a fresh AES-256 key, sealed with the RSA public key kept in
 * AndroidKeyStore. File format: the prefix, [int32 BE sealedKeyLen][sealed key], then per plaintext
 * chunk of up to 64 KiB [int32 BE ivLen][iv][int32 BE ctLen][ct+tag] (AES-GCM, as SymmetricEncryption).
 */
class AsymmetricEncryption private constructor() {
    /**
     * Every keyStore() call loads a new KeyStore of this type; the key pair itself persists in the
     * platform store between runs.
     */
    private val keyStoreType = "AndroidKeyStore"
    private val alias: String
        get() = VxApplication.getContext().packageName + ".asymmetricAlias"

    companion object {
        /**
         * A lazy delegate, synchronized by default, so every caller shares one instance created on
         * first use.
         */
        private val shared: AsymmetricEncryption by lazy { AsymmetricEncryption() }
        private const val PREFIX = "@#_ENCRA_#@"
        private const val RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val CHUNK_SIZE = 65536

        @JvmStatic
        fun getInstance(): AsymmetricEncryption = shared

        @JvmStatic
        fun getEncryptionPrefix(): String = PREFIX
    }

    // SHA-1 for MGF1 is what the device key store accepts with OAEP SHA-256.
    private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

    /**
     * The AndroidKeyStore must be loaded (with a null parameter) before aliases or keys can be
     * read.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(keyStoreType).apply { load(null) }

    /**
     * Does nothing when the alias already exists, so repeated calls keep the same pair and files
     * sealed with it stay readable.
     */
    private fun ensureKeysExist() {
        if (!keyStore().containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, keyStoreType)
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setKeySize(2048)
                    .build()
            )
            generator.generateKeyPair()
            Message.issue("RSA key pair generated and stored under alias: $alias")
        }
    }

    /**
     * Null when the alias has no certificate; encryptFile turns that into InvalidPublicKey.
     */
    private fun publicKey(): PublicKey? = keyStore().getCertificate(alias)?.publicKey

    /**
     * getKey uses no password here; a missing entry or one that is not a private key gives null.
     */
    private fun privateKey(): PrivateKey? = keyStore().getKey(alias, null) as? PrivateKey

    /** Every file encrypted before this call can no longer be decrypted. */
    fun regenerateKeys() {
        keyStore().deleteEntry(alias)
        ensureKeysExist()
    }

    @Throws(FileCryptoException::class)
    fun encryptFile(inputFile: VxFile, outputFile: VxFile, progress: (Double) -> Unit, isCancelled: () -> Boolean) {
        if (!inputFile.exists()) throw FileCryptoException.InputFileNotFound()
        // The first cancellation check runs before any key or file work, so a cancelled call
        // leaves nothing behind.
        if (isCancelled()) throw FileCryptoException.EncryptionCancelled()

        ensureKeysExist()
        val publicKey = publicKey() ?: throw FileCryptoException.InvalidPublicKey()
        // A new 256-bit key per file, so sealing one file's key never exposes another file's
        // content.
        val fileKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val sealedKey = try {
            Cipher.getInstance(RSA_TRANSFORMATION).run {
                init(Cipher.ENCRYPT_MODE, publicKey, oaep)
                doFinal(fileKey.encoded)
            }
        } catch (e: GeneralSecurityException) {
            Message.logException("encryptFile", "sealing", e)
            throw FileCryptoException.SealingFailed()
        }

        // For an empty input the first read returns -1 at once, so the output holds only the
        // prefix and sealed key, and no division or progress happens.
        val totalSize = inputFile.length()
        var processedSize = 0L
        try {
            FileInputStream(inputFile).use { input ->
                DataOutputStream(FileOutputStream(outputFile).buffered()).use { output ->
                    output.write(PREFIX.toByteArray())
                    output.writeInt(sealedKey.size)
                    output.write(sealedKey)
                    val buffer = ByteArray(CHUNK_SIZE)
                    while (true) {
                        if (isCancelled()) throw FileCryptoException.EncryptionCancelled()
                        val read = input.read(buffer)
                        if (read == -1) break
                        // init without parameters lets the provider choose the IV; the IV is
                        // written out so that decryptFile can rebuild it.
                        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
                        cipher.init(Cipher.ENCRYPT_MODE, fileKey)
                        val encrypted = cipher.doFinal(buffer, 0, read)
                        output.writeInt(cipher.iv.size)
                        output.write(cipher.iv)
                        output.writeInt(encrypted.size)
                        output.write(encrypted)
                        processedSize += read
                        // Counts plaintext bytes: a 100000-byte file reports 65536/100000 =
                        // 0.65536, then 1.0.
                        val fraction = processedSize.toDouble() / totalSize
                        // Progress runs later on the main thread, so a callback can arrive after
                        // this method has returned or thrown.
                        Handler(Looper.getMainLooper()).post { progress(fraction) }
                    }
                }
            }
        } catch (e: FileCryptoException) {
            // Caught first so that cancellation and other FileCryptoException types keep their own
            // type; the partial output is removed in every failure branch.
            outputFile.delete()
            throw e
        } catch (e: IOException) {
            outputFile.delete()
            Message.logException("encryptFile", "write", e)
            throw FileCryptoException.WriteFileError()
        } catch (e: GeneralSecurityException) {
            outputFile.delete()
            Message.logException("encryptFile", "encrypt", e)
            throw FileCryptoException.EncryptionFailed()
        }
    }

    @Throws(FileCryptoException::class)
    fun decryptFile(inputFile: VxFile, outputFile: VxFile, progress: (Double) -> Unit, isCancelled: () -> Boolean) {
        if (!inputFile.exists()) throw FileCryptoException.InputFileNotFound()
        // No keys are created here, so a device whose key pair is gone fails with
        // EncryptionKeyNotFound.
        val privateKey = privateKey() ?: throw FileCryptoException.EncryptionKeyNotFound()

        val totalSize = inputFile.length()
        try {
            DataInputStream(FileInputStream(inputFile).buffered()).use { input ->
                val prefix = ByteArray(PREFIX.length)
                // A short read also counts as a bad prefix; the prefix is ASCII, so its byte
                // length equals PREFIX.length.
                if (input.read(prefix) != prefix.size || !prefix.contentEquals(PREFIX.toByteArray())) {
                    throw FileCryptoException.InvalidFilePrefix()
                }
                val sealedKey = readBlock(input)
                // The RSA unwrap runs inside the try, so a key from another pair ends in
                // DecryptionFailed.
                val fileKey: SecretKey = SecretKeySpec(Cipher.getInstance(RSA_TRANSFORMATION).run {
                    init(Cipher.DECRYPT_MODE, privateKey, oaep)
                    doFinal(sealedKey)
                }, "AES")
                // Counts bytes of the encrypted file (prefix, 4-byte length, sealed key) so that
                // the fraction reaches 1.0 when the last block is read.
                var processedSize = (prefix.size + 4 + sealedKey.size).toLong()
                FileOutputStream(outputFile).use { output ->
                    while (true) {
                        if (isCancelled()) throw FileCryptoException.DecryptionCancelled()
                        // Peeks one byte to tell a clean end of file from a block; the byte is
                        // pushed back so readBlock sees the length intact.
                        input.mark(1)
                        if (input.read() == -1) break
                        input.reset()
                        val iv = readBlock(input)
                        val encrypted = readBlock(input)
                        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
                        cipher.init(Cipher.DECRYPT_MODE, fileKey, GCMParameterSpec(128, iv))
                        output.write(cipher.doFinal(encrypted))
                        // Eight bytes are the two int32 length fields before the IV and the
                        // ciphertext.
                        processedSize += 8 + iv.size + encrypted.size
                        val fraction = processedSize.toDouble() / totalSize
                        Handler(Looper.getMainLooper()).post { progress(fraction) }
                    }
                }
            }
        } catch (e: FileCryptoException) {
            outputFile.delete()
            throw e
        } catch (e: Exception) {
            // Truncated or altered data: a short read, a bad length or a failed tag.
            outputFile.delete()
            Message.logException("decryptFile", "decrypt", e)
            throw FileCryptoException.DecryptionFailed()
        }
    }

    /** A length-prefixed block; a short one throws EOFException. */
    private fun readBlock(input: DataInputStream): ByteArray {
        val size = input.readInt()
        // The bound admits a full 64 KiB chunk plus its tag and the 256-byte sealed key of a
        // 2048-bit RSA key; a larger or negative length fails before any allocation.
        if (size < 0 || size > CHUNK_SIZE + 1024) throw IOException("bad block size $size")
        return ByteArray(size).also { input.readFully(it) }
    }

    /**
     * Creates the stored pair if needed and prints whether both halves can be read.
     */
    fun storedKeyTest() {
        ensureKeysExist()
        println("Public key: ${publicKey()?.algorithm}, private key present: ${privateKey() != null}")
    }

    fun basicTest() {
        // Uses a temporary in-memory pair, not the key store, to check that the OAEP settings
        // round-trip.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, pair.public, oaep)
        val sealed = cipher.doFinal("Hello, world!".toByteArray())
        cipher.init(Cipher.DECRYPT_MODE, pair.private, oaep)
        println("Decrypted: ${String(cipher.doFinal(sealed))}")
    }
}
