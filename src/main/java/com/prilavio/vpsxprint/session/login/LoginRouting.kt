/*
 * Holds per-session login routing state (a redirect target, a document and copy count to print,
 * and an auto-login flag); the static accessors reach the flag through the current user session's
 * routing object.
 */
package com.prilavio.vpsxprint.session.login

import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.objects.VxDocument

class LoginRouting {
    // Static section
    companion object {
        @JvmStatic
        val autoLogin: Boolean
            get() {
                val routing = VxApplication.getUserSession().loginRouting
                // Reports false when the session has no routing object, even though the field
                // itself starts as true.
                return routing != null && routing.autoLogin
            }

        @JvmStatic
        fun setAutoLogin(option: Boolean) {
            val routing = VxApplication.getUserSession().loginRouting
            // Does nothing when the session has no routing object.
            routing?.autoLogin = option
        }
    }

    // Data members
    var redirectUri = ""
    var printDocument: VxDocument? = null
    var printCopies: Int = 0
    private var autoLogin: Boolean = true
}
