/*
 * Base login activity that other login screens extend: it sizes the login panel, moves between the
 * login-step activities, runs the gateway logon and token refresh, and after logon decides whether
 * a shared document goes to print or scan. While the activity is resumed it listens for two
 * broadcasts: logon completed, which leads to importPrompt or finish, and notification requests,
 * which show a VxNotificationView. issueGatewayLogin and issueRefreshAccessToken call each other
 * through their callbacks. On an active session the logon fetches system info and then broadcasts
 * logon completed, which closes the loop back into logonReceiver. The pending document in the
 * session's loginRouting is the shared state that steers importPrompt and the overridden finish,
 * and every exit path clears it.
 */
package com.prilavio.vpsxprint.session.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout


import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFormat
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxInterfaceProcessing
import com.prilavio.vpsxprint.VxManaged
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.callbacks.RequestResponseCallback
import com.prilavio.vpsxprint.requests.GatewayLogon
import com.prilavio.vpsxprint.requests.GatewayRefreshAccessToken
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.screens.views.LoadingIndicator
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Gateway
import com.prilavio.vpsxprint.session.Guest
import com.prilavio.vpsxprint.session.MxSystemInfo
import com.prilavio.vpsxprint.session.UserSession
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity
import java.net.HttpURLConnection

/**
 * Subclasses are expected to call setup with their root panel after their content view is set,
 * because setup looks up views with findViewById; until then loadingIndicator and infoView stay
 * null and the safe calls on them do nothing.
 */
open class LoginScreen: MAMAppCompatActivity()
                   , HelpInterface {

    /**
     * Created in setup; every show and hide on it is a safe call, so network callbacks that fire
     * before setup do nothing visible.
     */
    var loadingIndicator: LoadingIndicator? = null
    /**
     * Holds the view returned by the last VxNotificationView.show so that the next broadcast can
     * pass it back in.
     */
    var vxNotificationView: VxNotificationView? = null
    var infoView: LoginInfoView? = null
    /**
     * Set to this in onMAMCreate so that the anonymous receivers can hand the activity to
     * VxNotificationView.show.
     */
    var activity: Activity? = null

    // Listen to see if Intune has request completed
    var logonReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {

        // When a shared document is still pending, the user is asked where it goes instead of
        // closing; otherwise the overridden finish runs and, with no document pending, opens the
        // main menu.
        override fun onMAMReceive(context: Context, intent: Intent) {

            val loginRouting = VxApplication.getUserSession().loginRouting

            if (loginRouting != null) {
                if (loginRouting.printDocument != null) {
                    importPrompt()
                    return
                }
            }

            finish()
        }
    }

    // Match all VxNotificationView displays
    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {

        override fun onMAMReceive(context: Context, intent: Intent) {
            loadingIndicator?.hide()
            // The previous view is passed in and the returned one is stored, so repeated
            // broadcasts keep working from the latest view.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView)
            VxApplication.getCurrentConnectionStatus()
        }
    }

    /************************************************************************************************
     * PUBLIC METHODS
     ***********************************************************************************************/
    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)

        VxTrace.issue(VxTrace.Type.ENTRY)

        activity = this
        VxInitialize.initializeActivity(this)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    fun setup(layout: LinearLayout?) {

        VxTrace.issue(VxTrace.Type.ENTRY)

        loadingIndicator = LoadingIndicator(this)
        infoView = findViewById(R.id.login_info_view)
        setupLayoutWidth(layout)

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    private fun setupLayoutWidth(layout: LinearLayout?) {

        VxTrace.issue(VxTrace.Type.ENTRY)

        // The layout must be non-null and must hold LinearLayout.LayoutParams; a null layout or
        // another params type makes this cast throw.
        val layoutParams = layout?.layoutParams as LinearLayout.LayoutParams

        layoutParams.width = VxFormat.convertDpToPixels(this, 600).toInt()

        val displayMetrics = resources.displayMetrics
        // Screen width in dp. For example, 1080 px at density 3.0 gives 360 dp, so the panel
        // becomes 320 dp (360 minus 40 padding); 1600 px at density 2.0 gives 800 dp, which is
        // capped at 500 dp.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density

        if (dpWidth > 500) {
            layoutParams.width = VxFormat.convertDpToPixels(this, 500).toInt()
        } else {
            val padding = 40
            layoutParams.width = VxFormat.convertDpToPixels(this, dpWidth.toInt() - padding).toInt()
        }

        layout.layoutParams = layoutParams

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    open fun isGuestAvailable(): Boolean {

        // Guest login is offered only when neither a managed user id nor a managed password is
        // configured and the session's logon options allow guests; null options give false.
        if (!VxManaged.isUserid(this) && !VxManaged.isPassword(this)) {
            var logonOptions = VxApplication.getUserSession().logonOptions
            if (logonOptions != null) {
                if (logonOptions.guestAvailable) {
                    return true
                }
            }
        }

        return false
    }

    fun refresh() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        loadingIndicator?.hide()

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    fun mainLayoutTapped(view: View) {

        VxTrace.issue(VxTrace.Type.ENTRY)

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    fun showConnect() {

        VxTrace.issue(VxTrace.Type.LOCATION)

        val intent = Intent(this, LoginConnectActivity::class.java)
        // CLEAR_TOP reuses an existing instance of the target and removes the activities above it,
        // so repeated navigation does not stack duplicate login screens.
        intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun showCredentialsLayout() {

        VxTrace.issue(VxTrace.Type.LOCATION)

        val intent = Intent(this, LoginCredentialsActivity::class.java)
        // Unlike the other routes, CLEAR_TASK empties the whole task, so the credentials screen
        // becomes its root and Back cannot return to earlier login steps.
        intent.flags = FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NEW_TASK

        startActivity(intent)
    }

    fun showGateway() {

        VxTrace.issue(VxTrace.Type.LOCATION)

        val intent = Intent(this, LoginGatewayActivity::class.java)
        intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun showGuestLogin() {

        VxTrace.issue(VxTrace.Type.LOCATION)

        val intent = Intent(this, LoginGuestActivity::class.java)
        intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun showGuestRegistration() {

        VxTrace.issue(VxTrace.Type.LOCATION)

        val intent = Intent(this, LoginGuestRegActivity::class.java)
        intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun showGuestAuthentication() {

        VxTrace.issue(VxTrace.Type.LOCATION)

        val intent = Intent(this, LoginGuestAuthActivity::class.java)
        intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The checks run in this order. Without a usable scan license the document always goes to
     * print. A Config prompt of "print" or "scan" forces that route. With no forced route, an
     * invalid extension goes straight to print. Only when both routes are possible is the user
     * asked.
     */
    open fun importPrompt() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        val userSession = VxApplication.getUserSession()
        val loginRouting = userSession.loginRouting

        val vxSecureScan = VxApplication.getSecureScan()

        // An unlicensed or disabled scanner skips every prompt, whatever Config says.
        if (!vxSecureScan.licensed || vxSecureScan.licenseDisabled) {
            routeToPrint()
            VxTrace.issue(VxTrace.Type.EXIT)
            return
        }

        // The extension counts as valid only if the session's scan extension list is non-null,
        // non-empty and contains the document's extension. For example, with the list [pdf, jpg],
        // a pdf is valid and a txt is not; a null or empty list makes every document invalid here.
        var invalidExtension = true
        val allowedExtensions = VxApplication.getUserSession().scanExtensions
        if (allowedExtensions != null) {
            if (allowedExtensions.size > 0) {
                val extension = loginRouting?.printDocument?.extension
                if (allowedExtensions.contains(extension)) {
                    invalidExtension = false
                }
            }
        }

        val importPrompt = Config.getImportPrompt()

        // The match is case-insensitive, so "Scan" also forces scanning; any other non-empty
        // value, an empty value and null all fall through to the checks below.
        if (importPrompt != null && importPrompt.isNotEmpty()) {

            if (importPrompt.equals("print", true)) {
                routeToPrint()
                VxTrace.issue(VxTrace.Type.EXIT)
                return
            }

            if (importPrompt.equals("scan", true)) {

                // Scanning is forced but the file type cannot be scanned, so the dialog offers
                // only Print or Cancel and cannot be dismissed without a choice.
                if (invalidExtension) {

                    val message = String.format("%s\n\n%s: %s",
                        getString(R.string.FileErrorScan),
                        getString(R.string.Error),
                        getString(R.string.InvalidFileExtension))

                    MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.RouteToPrint))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.Print)) { _, _ -> routeToPrint() }
                        .setNeutralButton(getString(R.string.Cancel)) { _, _ ->
                            if (loginRouting != null) {
                                // Clearing the document before finish makes the overridden finish
                                // route to the main menu instead of leaving the document pending.
                                loginRouting.printDocument = null
                            }
                            finish()
                        }
                        .setCancelable(false)
                        .show()

                    return
                }

                routeToScan()
                VxTrace.issue(VxTrace.Type.EXIT)
                return
            }
        }

        // With no forced route, an unscannable file goes to print without asking the user.
        if (invalidExtension) {
            routeToPrint()
            VxTrace.issue(VxTrace.Type.EXIT)
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.PrintOrScan))
            .setMessage(getString(R.string.PrintOrScanDocument))
            .setPositiveButton(getString(R.string.Print)) { _, _ -> routeToPrint() }
            .setNegativeButton(getString(R.string.Scan)) { _, _ -> routeToScan() }
            .setNeutralButton(getString(R.string.Cancel)) { _, _ ->
                if (loginRouting != null) {
                    loginRouting.printDocument = null
                }
                finish()
            }
            .setCancelable(false)
            .show()

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    open fun routeToPrint() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        // The document is cleared only after the hand-off, so routeToPrint still sees it.
        VxInterfaceProcessing.routeToPrint(this)

        val loginRouting = VxApplication.getUserSession().loginRouting

        if (loginRouting != null) {
            loginRouting.printDocument = null
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    open fun routeToScan() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        val loginRouting = VxApplication.getUserSession().loginRouting

        // Unlike importPrompt, a null or empty extension list does not block scanning here; only a
        // non-empty list that lacks the document's extension does, and in that case the document
        // stays pending and a notification is posted.
        val allowedExtensions = VxApplication.getUserSession().scanExtensions
        if (allowedExtensions != null) {
            if (allowedExtensions.size > 0) {
                val extension = loginRouting?.printDocument?.extension
                if (!allowedExtensions.contains(extension)) {
                    VxNotificationView.post(getString(R.string.InvalidFileExtension), null)
                    return
                }
            }
        }

        VxInterfaceProcessing.routeToScan(this)

        if (loginRouting != null) {
            loginRouting.printDocument = null
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Continue clears both guest and gateway access before returning to the connect screen; Cancel
     * only closes the dialog.
     */
    open fun changeGuestId(view: View?) {

        VxTrace.issue(VxTrace.Type.ENTRY)

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.ChangeUser))
            .setMessage(getString(R.string.UnregisterEmailConfirm))
            .setPositiveButton(getString(R.string.Continue)) { _, _ ->
                Guest.clearAccess(this)
                Gateway.clearAccess(this)
                showConnect()
            }
            .setNegativeButton(getString(R.string.Cancel), null)
            .setCancelable(false)
            .show()

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /************************************************************************************************
     * ENTRY / EXIT METHODS
     ***********************************************************************************************/
    override fun onMAMResume() {
        super.onMAMResume()

        VxTrace.issue(VxTrace.Type.ENTRY)

        VxInterface.processActivityOnResume(this)

        val messageView = findViewById<RelativeLayout>(R.id.message_view)
        // Every subclass layout must contain message_view, or the non-null assertion throws on
        // resume.
        messageView!!.visibility = View.INVISIBLE

        // Receivers are registered on resume and removed on pause, so logon and notification
        // broadcasts are handled only by the visible login screen. NOT_EXPORTED limits them to
        // this app, which matches the package-scoped broadcast sent after logon.
        registerReceiver(
            logonReceiver,
            IntentFilter("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED"),
            Context.RECEIVER_NOT_EXPORTED
        )

        registerReceiver(
            notificationViewReceiver,
            IntentFilter("VxNotificationView"),
            Context.RECEIVER_NOT_EXPORTED
        )

        // Runs on every resume, so the info view reflects the current state each time the screen
        // returns.
        infoView?.setup(this)

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    override fun onMAMPause() {
        super.onMAMPause()

        VxTrace.issue(VxTrace.Type.ENTRY)

        // These calls pair with the two registrations in onMAMResume.
        VxInterface.unregisterReceiver(this, logonReceiver)
        VxInterface.unregisterReceiver(this, notificationViewReceiver)

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /************************************************************************************************
     * NETWORK METHODS
     ***********************************************************************************************/
    fun issueGatewayLogin() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        // Each exit path of the callback hides this again.
        loadingIndicator?.show(getString(R.string.EstablishingSession))

        val vxRequest = VxRequest(GatewayLogon())

        // CREATE CALLBACK
        val requestResponseCallback = RequestResponseCallback label@{ vxRequest, response ->
            loadingIndicator?.hide()

            if (vxRequest.requestObject != null) {

                if ((vxRequest.requestObject as GatewayLogon).httpStatus != null) {
                    // On 400 or 401 with a refresh token stored, the access token is blanked and
                    // refreshed unless accessTokenValid is true. A true accessTokenValid means the
                    // previous refresh was accepted, so access is cleared and the user is sent
                    // back to connect; otherwise a refresh is still tried.
                    if ((vxRequest.requestObject as GatewayLogon).httpStatus.equals("400", true)
                              || (vxRequest.requestObject as GatewayLogon).httpStatus.equals("401", true) ) {

                        loadingIndicator?.hide()

                        if (!TextUtils.isEmpty(Config.getRefreshToken()) && !VxApplication.accessTokenValid) {
                            Config.setAccessToken("")
                            Config.save(this)
                            issueRefreshAccessToken()
                            return@label
                        } else if (VxApplication.accessTokenValid) {

                            Guest.clearAccess(this)
                            Gateway.clearAccess(this)

                            showConnect()
                            VxNotificationView.post(getString(R.string.AuthenticationError), getString(R.string.AuthFailed))
                            return@label
                        } else {
                            Config.setAccessToken("")
                            Config.save(this)
                            issueRefreshAccessToken()
                            return@label
                        }
                    } else if ((vxRequest.requestObject as GatewayLogon).httpStatus?.isNotEmpty() == true) {
                        loadingIndicator?.hide()
                        Config.setAccessToken("")
                        Config.save(this)
                        return@label
                    }
                }
            }

            // A SOAP fault string in the parsed reply is treated like an expired token: the access
            // token is cleared and a refresh is tried.
            if (vxRequest.vxHttp.xmlParser.vxFaultItem != null) {
                if (vxRequest.vxHttp.xmlParser.vxFaultItem.faultString?.isNotEmpty() == true) {
                    Config.setAccessToken("")
                    Config.save(this)
                    issueRefreshAccessToken()
                    return@label
                }
            }

            // On success, system info is fetched before logon is announced, so the receivers act
            // on refreshed settings.
            if (UserSession.isActive()) {
                loadingIndicator?.show(resources.getString(R.string.UpdatingSettings))

                val systemInfoRequest = VxRequest(MxSystemInfo())
                systemInfoRequest.requestResponseCallback = RequestResponseCallback { _, _ ->
                    loadingIndicator?.hide()

                    // Send logon completed broadcast
                    val context = VxApplication.getContext()
                    // setPackage keeps the broadcast inside this app; the resumed LoginScreen's
                    // logonReceiver picks it up.
                    context.sendBroadcast(Intent("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED").setPackage(context.packageName))
                }
                systemInfoRequest.issue()
            } else {
                // An inactive session after a reply without a fault is only logged, and the
                // indicator is left hidden.
                Message.issue("LoginScreen - GatewayLogin - vxRequest.vxHttp.httpStatusCode -> " + vxRequest.vxHttp.httpStatusCode)
            }
        }

        vxRequest.requestResponseCallback = requestResponseCallback

        // A request that cannot be issued sends the user back to the connect screen.
        if (!vxRequest.issue()) {
            showConnect()
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    private fun issueRefreshAccessToken() {

        VxTrace.issue(VxTrace.Type.ENTRY)

        // CREATE CALLBACK
        val requestResponseCallback =
            RequestResponseCallback { vxRequest, vxResponse ->

                var httpStatusCode = 0
                // The status stays 0 when there is no HTTP response, and 0 passes both status
                // checks below.
                if (vxRequest.vxHttp.httpResponse != null) {
                    httpStatusCode = vxRequest.vxHttp.httpStatusCode
                }

                // Set before the outcome is known and left true on success, so a second 400 or 401
                // from the repeated logon clears access instead of refreshing again. For example:
                // logon returns 401, the refresh succeeds, the logon returns 401 again, and the
                // user is sent to connect, which allows at most one refresh per cycle.
                VxApplication.accessTokenValid = true

                // Because && binds tighter than ||, a fault passes when it is null or when both
                // its string and its type are empty. The request must also carry no httpError, and
                // the status must not be 400 or 401.
                if ((vxResponse?.vxFaultItem == null
                    || TextUtils.isEmpty(vxResponse.vxFaultItem.faultString)
                    && TextUtils.isEmpty(vxResponse.vxFaultItem.faultType))
                    && TextUtils.isEmpty((vxRequest.requestObject as GatewayRefreshAccessToken).httpError)
                    && httpStatusCode != HttpURLConnection.HTTP_BAD_REQUEST
                    && httpStatusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {

                    issueGatewayLogin()
                } else {
                    // A failed refresh resets the flag, so a later logon failure may try a refresh
                    // again.
                    VxApplication.accessTokenValid = false

                    Guest.clearAccess(VxApplication.getContext())
                    Gateway.clearAccess(VxApplication.getContext())

                    showConnect()
                    VxNotificationView.post(getString(R.string.AuthenticationError), getString(R.string.AuthFailed))
                }
            }

        // The refresh token is read into the request before the check, and the callback is
        // attached only after the token is known to be present.
        val vxRequest = VxRequest(GatewayRefreshAccessToken())
        val gatewayRefreshAccessToken = vxRequest.requestObject as GatewayRefreshAccessToken
        gatewayRefreshAccessToken.refreshToken = Config.getRefreshToken()

        // With no refresh token, access is cleared and the method returns without navigating or
        // posting a message, so the screen stays where it is.
        if (gatewayRefreshAccessToken.refreshToken?.isNotEmpty() != true) {
            Guest.clearAccess(VxApplication.getContext())
            Gateway.clearAccess(VxApplication.getContext())
            VxTrace.issue(VxTrace.Type.EXIT)
            return
        }

        vxRequest.requestResponseCallback = requestResponseCallback

        if (!vxRequest.issue()) {
            showConnect()
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

	/************************************************************************************************
     * MENU / NAVIGATION METHODS
     ***********************************************************************************************/
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar Up arrow behaves like Back and goes through the overridden finish.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

	/************************************************************************************************
     * ACTION METHODS
     ***********************************************************************************************/
	open fun cancel(view: View?) {

        VxTrace.issue(VxTrace.Type.ENTRY)

        val loginRouting = VxApplication.getUserSession().loginRouting
        if (loginRouting != null) {
            loginRouting.printDocument = null
        }

        VxApplication.getUserSession().mxSysInfo.reset(this)
        VxApplication.getUserSession().resetSession()

        finish()
    
        VxTrace.issue(VxTrace.Type.EXIT)
    }
    
    /**
     * Plays the fade transition. The main menu opens only when no shared document is pending, and
     * any pending document is then cleared, so a document is never carried past this screen.
     */
    override fun finish() {
        super.finish()
        
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    
        VxTrace.issue(VxTrace.Type.ENTRY)

        val loginRouting = VxApplication.getUserSession().loginRouting
        if (loginRouting?.printDocument == null) {
            VxInterfaceProcessing.routeToMainMenu(this)
        }

        if (loginRouting != null) {
            loginRouting.printDocument = null
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /************************************************************************************************
     * INTERFACE METHODS
     ***********************************************************************************************/
    override fun helpTapped(view: View) {
    }
}
