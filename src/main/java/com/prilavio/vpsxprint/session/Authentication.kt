/*
 * Chooses how the gateway sign-in page is shown and then opens it. The browser choice is read
 * again from the current session's logon options each time it is asked for. gatewayPrompt then
 * opens the session's authorisation URL either in WebAuthActivity or as a view intent that another
 * app handles.
 */
package com.prilavio.vpsxprint.session

import android.content.Intent
import android.net.Uri
import com.prilavio.vpsxprint.VxApplication

/** Where the gateway's sign-in page opens: the app's own web view or the device's browser. */
class Authentication {
    companion object {
        enum class Browser { INTERNAL, EXTERNAL }

        /** The browser the server's logon options ask for (internal when none). */
        val browser: Browser
            get() = VxApplication.getUserSession()?.logonOptions?.authenticationBrowser ?: Browser.INTERNAL

        /** Opens the session's authorisation URL; the redirect comes back to LoginConnectActivity. */
        fun gatewayPrompt() {
            val url = VxApplication.getUserSession().authCodeUrl
            val activity = (VxApplication.application as VxApplication).currentActivity
            val context = activity ?: VxApplication.getContext()
            val intent = if (browser == Browser.INTERNAL) {
                Intent(context, WebAuthActivity::class.java).putExtra("UrlString", url)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from the application
            // context, which is used when no activity is current.
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
