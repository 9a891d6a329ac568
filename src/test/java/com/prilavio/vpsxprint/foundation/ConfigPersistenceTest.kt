/*
 * Checks that Config.save writes its values to the "VxConfig" shared preferences and that a later
 * init reloads them, overwriting in-memory changes. It also checks that the password is stored as
 * something other than its plain text. Before each test, setUp sets VxApplication.application and
 * calls init, so each test starts from whatever the preferences hold.
 */
package com.prilavio.vpsxprint.foundation

import android.content.Context
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.appconfig.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.keystore.AndroidKeyStoreProvider

/** Job 4: settings saved by Config come back after a fresh load; secrets are stored encrypted. */
@RunWith(RobolectricTestRunner::class)
class ConfigPersistenceTest {
    companion object {
        /**
         * The key store provider has to be in place before Config encrypts or decrypts the
         * password, so it is installed once for the whole class.
         */
        @JvmStatic @BeforeClass
        fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        VxApplication.application = RuntimeEnvironment.getApplication()
        Config.getInstance().init(context)
    }

    @Test
    fun savedValuesComeBackAfterAFreshLoad() {
        Config.setUserid("jdoe")
        Config.password = "s3cret"
        Config.setAccessToken("token-1")
        Config.setNearbyPrinterDistance(25)
        Config.setShowPrinterStatus(false)
        Config.guestLogin = true
        Config.save(context)

        // The raw stored value is read straight from the preferences, bypassing Config, so the
        // check sees what was actually written.
        val stored = context.getSharedPreferences("VxConfig", Context.MODE_PRIVATE).getString("password", "")!!
        assertTrue(stored.isNotEmpty())
        assertNotEquals("s3cret", stored)

        // These values are changed in memory without saving. The reload below must replace them
        // with the saved ones.
        Config.setUserid("someone else")
        Config.password = ""
        Config.setNearbyPrinterDistance(5)
        // init reads the preferences again, which is what a fresh start of the app would do.
        Config.getInstance().init(context)

        assertEquals("jdoe", Config.getUserid())
        assertEquals("s3cret", Config.getPassword())
        assertEquals("token-1", Config.accessToken)
        assertEquals(25, Config.getNearbyPrinterDistance())
        assertFalse(Config.getShowPrinterStatus())
        assertTrue(Config.getGuestLogin())
        assertEquals("PROMPT", Config.getScanPrompt()) // never saved: the default
    }
}
