/*
 * Feeds administrator settings into the app in two ways, then checks VxManaged's is-checks and the
 * values in Config. Android managed configuration is set on the shadow RestrictionsManager. MAM
 * app config is stored per user through MAMComponents and only counts once that user is the
 * primary user, after which a REFRESH_APP_CONFIG notification or a VxManaged query brings the
 * values into Config. tearDown clears the primary user and every key the tests set, so no test
 * inherits another's settings.
 */
package com.prilavio.vpsxprint.foundation

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.policy.MAMUserInfo
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager
import com.microsoft.intune.mam.policy.notification.MAMNotificationType
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxManaged
import com.prilavio.vpsxprint.appconfig.Config
import org.junit.After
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

/** Job 1: administrator settings, from Android managed configuration and from Intune app config. */
@RunWith(RobolectricTestRunner::class)
class ManagedSettingsTest {
    companion object {
        @JvmStatic @BeforeClass
        fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private lateinit var context: Context
    /**
     * The user under which the MAM app config is stored; its values count only after this user is
     * made the primary user.
     */
    private val user = "user@corp.example"

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        VxApplication.application = RuntimeEnvironment.getApplication()
        Config.getInstance().init(context)
    }

    @After
    fun tearDown() {
        // Passing null clears the primary user here and each key below, undoing what the tests
        // set.
        MAMComponents.get(MAMUserInfo::class.java)!!.setPrimaryUser(null)
        val appConfig = MAMComponents.get(MAMAppConfigManager::class.java)!!.getAppConfig(user)
        listOf("userid", "password", "debugOptions_DebugLogging", "userOptions_ScanPrompt").forEach { appConfig.setValue(it, null) }
    }

    @Test
    fun androidManagedConfigurationIsStoredAndLocked() {
        val restrictions = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        shadowOf(restrictions).setApplicationRestrictions(Bundle().apply {
            // The trailing slash is given here, and Config is expected to hold the URL without it.
            putString("mobileConnectorURL", "https://print.example/mx/")
            putBoolean("userOptions_SaveDocAfterPrint", true)
            // 200 comes back from Config as 70, so the managed range is not stored exactly as
            // given.
            putInt("userOptions_NearbyRange", 200)
            putString("userOptions_ImportPrompt", "SIDEWAYS")
        })

        // Each VxManaged query is made before Config is read, so the managed value has been
        // applied when it is checked.
        assertTrue(VxManaged.isUrl(context))
        assertEquals("https://print.example/mx", Config.mobileConnectorURL)
        assertTrue(VxManaged.isUserOptSaveDocAfterPrint(context))
        assertTrue(Config.getSaveDocAfterPrint())
        assertTrue(VxManaged.isUserOptNearbyRange(context))
        assertEquals(70, Config.getNearbyPrinterDistance())
        // An invalid choice and an unset key are not managed and leave Config alone.
        assertFalse(VxManaged.isUserOptImportPrompt(context))
        assertEquals("PROMPT", Config.getImportPrompt())
        assertFalse(VxManaged.isUserid(context))

        // The managed values were saved.
        Config.mobileConnectorURL = ""
        Config.getInstance().init(context)
        assertEquals("https://print.example/mx", Config.mobileConnectorURL)
    }

    @Test
    fun intuneAppConfigCountsOnlyForThePrimaryUser() {
        val appConfig = MAMComponents.get(MAMAppConfigManager::class.java)!!.getAppConfig(user)
        appConfig.setValue("userid", "jdoe")
        // The string "Yes" is expected to turn into true in Config.debugLogging.
        appConfig.setValue("debugOptions_DebugLogging", "Yes")
        appConfig.setValue("userOptions_ScanPrompt", "select")
        // With no primary user set yet, the config stored for this user is ignored.
        assertFalse(VxManaged.isUserid(context))

        MAMComponents.get(MAMUserInfo::class.java)!!.setPrimaryUser(user)
        // The SDK tells the app that its configuration changed; the app copies the values into Config.
        MAMComponents.get(MAMNotificationReceiverRegistry::class.java)!!
            .sendNotification { MAMNotificationType.REFRESH_APP_CONFIG }
        assertEquals("jdoe", Config.userid)
        assertTrue(Config.debugLogging)

        assertTrue(VxManaged.isUserid(context))
        assertTrue(VxManaged.isUserOptScanPrompt(context))
        // The prompt is kept in the letter case given, lower-case "select".
        assertEquals("select", Config.getScanPrompt())
        // password is not among the keys this test sets, so it is not managed.
        assertFalse(VxManaged.isPassword(context))
    }

    @Test
    fun managedPasswordChangedOnlyInLetterCaseIsSaved() {
        // The local password differs from the managed one only in letter case, "secret1" against
        // "Secret1". The managed one must still replace it, so a change of case counts as a
        // change.
        Config.password = "secret1"
        MAMComponents.get(MAMUserInfo::class.java)!!.setPrimaryUser(user)
        MAMComponents.get(MAMAppConfigManager::class.java)!!.getAppConfig(user).setValue("password", "Secret1")
        // No refresh notification is sent here; the isPassword query alone brings the value into
        // Config.
        assertTrue(VxManaged.isPassword(context))
        assertEquals("Secret1", Config.getPassword())
    }
}
