/*
 * Checks every 500 ms on the main looper whether the session still reports the URL's encryption as
 * in progress, and reposts itself until it is not. It then fills and hides the print screen's
 * progress circle. start must be called for anything to happen, and the chain ends by itself once
 * encryption is done or the screen goes away.
 */
package com.prilavio.vpsxprint.screens

import android.os.Handler
import android.os.Looper
import android.view.View
import com.prilavio.vpsxprint.session.UserSession
import java.net.URL

/**
 * Polls, on the main thread, whether the document at url is still being encrypted. When it is done
 * the print screen's busy overlay goes and the print button comes back.
 */
class BusyDocumentTimer(
    private val userSession: UserSession,
    private val url: URL,
    private val manager: PrintActivityManager
) {
    private val handler = Handler(Looper.getMainLooper())

    private val poll = object : Runnable {
        override fun run() {
            val activity = manager.activity
            // Stops the loop once the print screen is closing, so views of a finished activity are
            // never touched.
            if (activity.isFinishing || activity.isDestroyed) return
            if (userSession.isEncryptionInProgress(url)) {
                handler.postDelayed(this, INTERVAL_MS)
                return
            }
            activity.binding.circleProgress.setProgressValue(1f)
            activity.binding.circleProgress.hide()
            // Under RELEASE_5 the print button stays hidden even after encryption ends.
            if (UserSession.getDisplayVersion() != UserSession.DisplayVersion.RELEASE_5) {
                activity.binding.printButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Nothing is checked until 500 ms after this call.
     */
    fun start() {
        handler.postDelayed(poll, INTERVAL_MS)
    }

    private companion object {
        const val INTERVAL_MS = 500L
    }
}
