/*
 * Resets every stored guest setting in Config to empty or false, then calls Config.save so the
 * cleared values are written together.
 */
package com.prilavio.vpsxprint.session

import android.content.Context
import com.prilavio.vpsxprint.appconfig.Config

/** The stored guest identity and its state. */
object Guest {
    /** Forgets the guest (id, codes, state, expiry) and saves. */
    @JvmStatic
    fun clearAccess(context: Context) {
        Config.guestId = ""
        Config.guestAuthCode = ""
        Config.guestExpireDate = ""
        Config.guestLogin = false
        Config.guestPending = false
        Config.guestAuthenticated = false
        Config.save(context)
    }
}
