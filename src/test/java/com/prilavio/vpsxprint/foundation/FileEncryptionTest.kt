/*
 * Writes 150,000 random bytes to a file, encrypts it with CryptoManager under each EncryptionType,
 * decrypts the result and compares the bytes. It also changes one byte of the ciphertext or cuts
 * its end off, and expects DecryptionFailed carrying the app's DecryptionFailed string.
 * CryptoManager reports through a Result callback: await passes a capturing lambda and idles the
 * main looper once, so the callback must have fired by then. Plain files go in Directory.unprinted
 * and sealed ones in Directory.printed; setUp creates both directories before each test.
 */
package com.prilavio.vpsxprint.foundation

import android.os.Looper
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFile
import com.prilavio.vpsxprint.file.CryptoManager
import com.prilavio.vpsxprint.file.CryptoManager.EncryptionType
import com.prilavio.vpsxprint.file.Directory
import com.prilavio.vpsxprint.file.FileCryptoException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.keystore.AndroidKeyStoreProvider
import kotlin.random.Random

/** Job 2: files encrypted with either scheme decrypt to the same bytes; damaged ones fail. */
@RunWith(RobolectricTestRunner::class)
class FileEncryptionTest {
    companion object {
        @JvmStatic @BeforeClass
        fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private val crypto get() = CryptoManager.instance
    /**
     * The fixed seed 7 gives the same bytes on every run, so a failure can be repeated.
     */
    private val bytes = Random(7).nextBytes(150_000) // three chunks

    @Before
    fun setUp() {
        VxApplication.application = RuntimeEnvironment.getApplication()
        Directory.ensureDirectoriesExist()
    }

    /**
     * Returns the single Result the call delivers. result!! throws if the callback has still not
     * run after one idle of the main looper.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        return result!!
    }

    private fun encrypted(type: EncryptionType): VxFile {
        // Both files are named report.pdf but sit in different directories, so each call
        // overwrites the previous pair.
        val plain = VxFile(Directory.unprinted().path, "report.pdf").apply { writeBytes(bytes) }
        val sealed = VxFile(Directory.printed().path, "report.pdf")
        // Only the Result callback is checked. The other lambda arguments do nothing or return
        // false.
        assertTrue(await<Boolean> { crypto.encrypt(plain, sealed, type, {}, it, { false }) }.isSuccess)
        // The ciphertext has to differ from the plain bytes; otherwise the round trip would pass
        // even if nothing were encrypted.
        assertFalse(sealed.readBytes().contentEquals(bytes))
        return sealed
    }

    private fun decrypt(file: VxFile) = await<VxFile> { crypto.decrypt(file, {}, it, { false }) }

    @Test
    fun bothSchemesRoundTrip() {
        for (type in listOf(EncryptionType.Symmetric_Aes, EncryptionType.Asymmetric_Rsa)) {
            assertArrayEquals(type.name, bytes, decrypt(encrypted(type)).getOrThrow().readBytes())
        }
    }

    @Test
    fun damagedFilesFailWithDecryptionFailed() {
        for (type in listOf(EncryptionType.Symmetric_Aes, EncryptionType.Asymmetric_Rsa)) {
            val altered = encrypted(type)
            // Adds one to the byte at half the file's length. toByte wraps 127 to -128, so the
            // byte always changes.
            altered.writeBytes(altered.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
            val truncated = encrypted(type)
            // Drops the last 10 bytes, so the end of the ciphertext is missing.
            truncated.writeBytes(truncated.readBytes().copyOf(truncated.length().toInt() - 10))
            for (file in listOf(altered, truncated)) {
                val error = decrypt(file).exceptionOrNull()
                // The assertion message names the scheme and the error, so a failure shows which
                // case broke.
                assertTrue("$type: $error", error is FileCryptoException.DecryptionFailed)
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DecryptionFailed), error!!.message)
            }
        }
    }
}
