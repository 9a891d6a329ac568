/*
 * Runs the guest sign-in screen: on creation it shows the stored guest id and, with no active
 * session, may log in at once, while an active session leads either to an import prompt or to
 * closing the screen. Login first checks a stored UTC expiry timestamp, then sends a GuestLogon
 * request and, if no fault comes back, an MxSystemInfo request. Each request is guarded by a
 * 30-second timeout posted on the main looper. The response callback branches on HTTP 500, on a
 * missing fault string and on a "not registered" fault, routing to registration, connect or
 * guest-login screens. The timeout handler, runnable and in-progress flag are shared state, and
 * startLoginTimeout clears any earlier timeout before arming a new one.
 */
package com.prilavio.vpsxprint.session.login

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityLoginGuestBinding
import com.prilavio.vpsxprint.requests.GuestLogon
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.screens.views.HelpTag
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Gateway
import com.prilavio.vpsxprint.session.Guest
import com.prilavio.vpsxprint.session.MxSystemInfo
import com.prilavio.vpsxprint.session.UserSession

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * loadingIndicator, vxNotificationView, activity and the show* navigation calls used below are not
 * declared in this class and come from LoginScreen's side.
 */
class LoginGuestActivity : LoginScreen() {
    companion object {
        /**
         * Applied separately to each of the two requests, so a slow logon followed by a slow
         * system-info call can wait up to about 60 seconds in total.
         */
        private const val LOGIN_TIMEOUT_MS = 30_000L // 30 seconds
    }

    private lateinit var binding: ActivityLoginGuestBinding
    /**
     * Created fresh by each startLoginTimeout and set back to null by clearLoginTimeout.
     */
    private var loginTimeoutHandler: Handler? = null
    private var loginTimeoutRunnable: Runnable? = null
    /**
     * Checked by the timeout runnable so it does nothing once a response has cleared the timeout;
     * both clearLoginTimeout and the runnable itself reset it to false.
     */
    private var isLoginInProgress = false

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.onMAMCreate(savedInstanceState)

        // The binding must be inflated before setup() runs, because setup reads viewLayout and
        // guestId from it.
        binding = ActivityLoginGuestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VxInitialize.initializeLayout(this)
        binding.loginHeader.setImage(R.drawable.group)
        if (VxInterface.isDarkMode(this))
            binding.screenLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkTableBackground))

        setup()

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    private fun setup() {
        VxTrace.issue(VxTrace.Type.ENTRY)

        // Hands the view layout to the base class setup before the guest-specific fields are
        // touched.
        super.setup(binding.viewLayout)

        // The guest id is only displayed here and cannot be edited; it always comes from Config.
        binding.guestId.isEnabled = false

        // With no session, the stored guest id fills the field, and auto-login calls login(null)
        // straight away without waiting for a tap.
        if (!UserSession.isActive()) {
            binding.guestId.setText(Config.guestId)
            if (LoginRouting.autoLogin)
                login(null)
        } else {
            val loginRouting = VxApplication.getUserSession()?.loginRouting
            // With a session already active, a pending print document leads to the import prompt;
            // otherwise there is nothing for this screen to do and it closes.
            if (loginRouting?.printDocument != null) {
                importPrompt()
                return
            } else {
                finish()
                VxTrace.issue(VxTrace.Type.EXIT)
                return
            }
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Shows four help tags in a chain: each tag's completion callback positions and shows the next
     * one, ending with the cancel button.
     */
    override fun helpTapped(view: View) {
        super.helpTapped(view)

        val pos = IntArray(2)
        var pt: Point

        // The point is the view's top-left on screen, moved right by a fraction of its width and
        // up by its height so the downward arrow sits above it. For example, at (100, 400) with
        // width 500 and height 60, it becomes (200, 340).
        binding.guestId.getLocationOnScreen(pos)
        pt = Point(pos[0], pos[1])
        pt.x += binding.guestId.width / 5
        pt.y -= binding.guestId.height
        HelpTag.displayHelp(
            activity, getString(R.string.RegisteredGuest), binding.screenLayout, pt,
            HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
            2000,
            {
                binding.loginButton.getLocationOnScreen(pos)
                pt = Point(pos[0], pos[1])
                pt.x += binding.loginButton.width / 3
                pt.y -= binding.loginButton.height
                HelpTag.displayHelp(
                    activity,
                    getString(R.string.TapToSignin),
                    binding.screenLayout,
                    pt,
                    HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
                    2000,
                    {
                        binding.changeUser.getLocationOnScreen(pos)
                        pt = Point(pos[0], pos[1])
                        pt.x += binding.changeUser.width / 4
                        pt.y -= binding.changeUser.height
                        HelpTag.displayHelp(
                            activity,
                            getString(R.string.TapToChangeUser),
                            binding.screenLayout,
                            pt,
                            HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
                            2000,
                            {
                                binding.cancelButton.getLocationOnScreen(pos)
                                pt = Point(pos[0], pos[1])
                                pt.x += binding.cancelButton.width / 3
                                pt.y -= binding.cancelButton.height
                                HelpTag.displayHelp(
                                    activity,
                                    getString(R.string.TapMainMenu),
                                    binding.screenLayout,
                                    pt,
                                    HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
                                    2000,
                                    null
                                )
                            }
                        )
                    }
                )
            }
        )
    }

    /**
     * The view parameter is not read, so setup can call this with null for auto-login.
     */
    fun login(view: View?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        loadingIndicator?.show(resources.getString(R.string.EstablishingSession))

        // check guest expiration
        val expireString = Config.guestExpireDate
        // A null or empty expiry string skips the check entirely and login proceeds.
        if (!TextUtils.isEmpty(expireString)) {
            try {
                // parse expireString in format "yyyy-MM-dd'T'HH:mm:ss.SSS"
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                // set time zone to UTC
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // The expiry is read as UTC; a string that fails to parse is swallowed by the
                // catch below and login continues.
                val expirationDate = sdf.parse(expireString)
                val today = Date()
                // if we are past expiration date, prompt the user to register again
                if (today.after(expirationDate)) {
                    // guest registration expired, offer to clear the guest data and register again
                    MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.GuestExpired))
                        .setMessage(getString(R.string.RegisterAgain))
                        .setPositiveButton(getString(R.string.Register)) { _, _ ->
                            // save current guest id, clear access tokens, then show guest registration
                            val guestId = Config.guestId
                            Guest.clearAccess(this)
                            Gateway.clearAccess(this)
                            // Set after both clear calls and then saved, so the registration
                            // screen starts with the same guest id even if the clears changed it.
                            Config.guestId = guestId
                            Config.save(this)
                            showGuestRegistration()
                        }
                        .setNegativeButton(getString(R.string.Cancel)) { _, _ ->
                            Guest.clearAccess(this)
                            Gateway.clearAccess(this)
                            showConnect()
                        }
                        .setCancelable(false)
                        .show()
                    // Returns before any timeout is started or request issued, so nothing runs
                    // behind the blocking dialog.
                    return
                }
            } catch (_: Exception) {
                // ignore parse errors and proceed with login
            }
        }

        // Start login timeout
        startLoginTimeout()

        // requestObject is cast back to GuestLogon to set the guest id.
        val request = VxRequest(GuestLogon())
        (request.requestObject as GuestLogon).guestId = Config.guestId
        request.requestResponseCallback = { vxRequest, _ ->
            // Clear timeout when we get a response
            clearLoginTimeout()

            if (vxRequest.vxHttp.httpStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // The body is cut to at most 100 characters. A 250-character body yields "500 : "
                // followed by its first 100 characters, and a 20-character body is kept whole.
                val message = try {
                    val responseString = vxRequest.vxHttp.responseString
                    "500 : " + responseString.substring(0, minOf(100, responseString.length))
                } catch (e: Exception) {
                    Log.d("--cmw--", e.toString())
                    // fall back to a generic error message
                    "500 : Gateway Error processing request"
                }
                VxNotificationView.post(getString(R.string.Error), message)
                // Auto-login is switched off before returning to guest login so the screen does
                // not immediately retry on its own.
                LoginRouting.setAutoLogin(false)
                showGuestLogin()
                loadingIndicator?.hide()
            } else if (vxRequest.vxHttp.xmlParser.vxFaultItem == null || TextUtils
                    .isEmpty(vxRequest.vxHttp.xmlParser.vxFaultItem?.faultString)
            ) {
                // update settings from the server
                loadingIndicator?.show(resources.getString(R.string.UpdatingSettings))
                // Start timeout for system info request
                startLoginTimeout()
                // A second request with its own fresh timeout. When it answers, the indicator is
                // hidden and a logon-completed broadcast is sent, limited to this app's package.
                VxRequest(MxSystemInfo()).apply {
                    requestResponseCallback = { _, _ ->
                        // Clear timeout when we get a response
                        clearLoginTimeout()
                        loadingIndicator?.hide()
                        // Signal successful logon for Intune detection
                        val context = VxApplication.getContext()
                        context.sendBroadcast(
                            Intent("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED")
                                .setPackage(context.packageName)
                        )
                    }
                    issue()
                }
            } else {
                // Check if this is a "not registered guest" error
                val faultString = vxRequest.vxHttp.xmlParser.vxFaultItem?.faultString ?: ""
                // Case-sensitive substring match on the server's fault text; any other fault text
                // takes the generic branch.
                if (faultString.contains("IS NOT A REGISTERED GUEST")) {
                    // Show dialog to handle this specific error
                    MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.GuestNotRegistered))
                        .setMessage(getString(R.string.RegisterAgain))
                        .setPositiveButton(getString(R.string.Register)) { _, _ ->
                            // save current guest id, clear access tokens, then show guest registration
                            val guestId = Config.guestId
                            Guest.clearAccess(this)
                            Gateway.clearAccess(this)
                            Config.guestId = guestId
                            Config.save(this)
                            showGuestRegistration()
                        }
                        .setNegativeButton(getString(R.string.Cancel)) { _, _ ->
                            Guest.clearAccess(this)
                            Gateway.clearAccess(this)
                            showConnect()
                        }
                        .setCancelable(false)
                        .show()
                    // The registration dialog replaces any notification currently on screen.
                    vxNotificationView?.hideNotificationView()
                } else {
                    // Generic error handling
                    VxNotificationView.post(
                        getString(R.string.Error),
                        vxRequest.vxHttp.xmlParser.vxFaultItem?.faultString
                    )
                    // As in the HTTP 500 branch, auto-login is disabled so the guest-login screen
                    // waits for a manual tap.
                    LoginRouting.setAutoLogin(false)
                    showGuestLogin()
                }
            }
        }
        // now issue request
        if (!request.issue()) {
            clearLoginTimeout() // Clear timeout if request failed to start
            showConnect()
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    private fun startLoginTimeout() {
        // Clearing first ensures at most one timeout runnable is pending at a time.
        clearLoginTimeout() // Clear any existing timeout

        isLoginInProgress = true
        loginTimeoutHandler = Handler(Looper.getMainLooper())
        loginTimeoutRunnable = Runnable {
            // Skips the work if a response already cleared the flag before this ran.
            if (isLoginInProgress) {
                VxTrace.issue(VxTrace.Type.LOCATION, "Guest login timeout occurred")
                loadingIndicator?.hide()
                VxNotificationView.post(
                    getString(R.string.Error),
                    getString(R.string.RequestTimeout)
                )
                // Clear guest access and return to connect screen
                Guest.clearAccess(this)
                Gateway.clearAccess(this)
                showConnect()
                isLoginInProgress = false
            }
        }

        // Runs once after LOGIN_TIMEOUT_MS unless clearLoginTimeout removes it first.
        loginTimeoutHandler?.postDelayed(loginTimeoutRunnable!!, LOGIN_TIMEOUT_MS)
    }

    private fun clearLoginTimeout() {
        isLoginInProgress = false
        // Only the runnable on the current handler is removed. Nulling both fields afterwards
        // makes repeated calls do nothing beyond resetting the flag.
        loginTimeoutRunnable?.let { runnable ->
            loginTimeoutHandler?.removeCallbacks(runnable)
        }
        loginTimeoutHandler = null
        loginTimeoutRunnable = null
    }

    override fun onMAMDestroy() {
        // Clean up timeout handler
        clearLoginTimeout()
        super.onMAMDestroy()
    }
}
