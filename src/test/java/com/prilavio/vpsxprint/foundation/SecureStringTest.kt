/*
 * Round-trips text through VxSecureString using the installed key store, and checks the failure
 * rule. Empty or null input to encrypt, and empty, too short, non-Base64 or altered input to
 * decrypt, all give "" instead of throwing.
 */
package com.prilavio.vpsxprint.foundation

import android.util.Base64
import com.prilavio.vpsxprint.VxSecureString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreProvider

/** Job 3: VxSecureString round trip; empty and damaged input give "". */
@RunWith(RobolectricTestRunner::class)
class SecureStringTest {
    companion object {
        @JvmStatic @BeforeClass
        fun keyStore() = AndroidKeyStoreProvider.install()
    }

    @Test
    fun encryptsAndDecrypts() {
        // Non-ASCII letters check that the text survives the trip character for character.
        val sealed = VxSecureString.getEncryptedValue("pa55 wörd")
        assertNotEquals("", sealed)
        assertNotEquals(sealed, VxSecureString.getEncryptedValue("pa55 wörd")) // a fresh IV each time
        assertEquals("pa55 wörd", VxSecureString.getDecryptedValue(sealed))
    }

    @Test
    fun emptyAndDamagedGiveEmpty() {
        assertEquals("", VxSecureString.getEncryptedValue(""))
        assertEquals("", VxSecureString.getEncryptedValue(null))
        assertEquals("", VxSecureString.getDecryptedValue(""))
        assertEquals("", VxSecureString.getDecryptedValue("AAAA")) // shorter than the IV
        assertEquals("", VxSecureString.getDecryptedValue("%% not base64 %%"))
        // The sealed value is decoded, its last byte is raised by one and the result is
        // re-encoded. The input is therefore still valid Base64 but no longer decrypts.
        val raw = Base64.decode(VxSecureString.getEncryptedValue("secret"), Base64.NO_WRAP)
        raw[raw.size - 1] = (raw[raw.size - 1] + 1).toByte()
        assertEquals("", VxSecureString.getDecryptedValue(Base64.encodeToString(raw, Base64.NO_WRAP)))
    }
}
