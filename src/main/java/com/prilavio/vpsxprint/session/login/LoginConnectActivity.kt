/*
 * Runs the first login step: the user enters or scans a connector URL, connect issues a
 * logon-options request, and the response plus the stored Config flags choose the next screen
 * (credentials, gateway, or one of three guest screens). On each resume the launch intent is read
 * for an appLinkData extra or a data URI. That link either starts an automatic connect with
 * printer routing, or finishes a gateway or guest redirect. Data is shared through the session's
 * loginRouting, urlRouting and logonOptions and through the static Config, which is saved whenever
 * this screen changes it. setup must fill the URL field before connect runs, because connect reads
 * that field and stops when it is empty.
 */
package com.prilavio.vpsxprint.session.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxInterfaceProcessing
import com.prilavio.vpsxprint.VxManaged
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityLoginConnectBinding
import com.prilavio.vpsxprint.requests.GatewayDiscovery
import com.prilavio.vpsxprint.requests.GatewayGetAccessToken
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxResponse
import com.prilavio.vpsxprint.screens.QRCodeActivity
import com.prilavio.vpsxprint.screens.views.DrawableClickListener
import com.prilavio.vpsxprint.screens.views.HelpTag
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Gateway
import com.prilavio.vpsxprint.session.Guest
import com.prilavio.vpsxprint.session.LogonOptions
import com.prilavio.vpsxprint.session.UrlRouting
import com.prilavio.vpsxprint.session.UserSession
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import java.net.HttpURLConnection

class LoginConnectActivity : LoginScreen() {
    private lateinit var binding: ActivityLoginConnectBinding
    /**
     * Read from the AutoConnect extra and used only in onMAMCreate, to decide whether to connect
     * at once.
     */
    private var autoLogin = false

    /**
     * Registered in onMAMResume and unregistered in onMAMPause, so a CertificateError broadcast is
     * handled only while this screen is in the foreground; it hides the spinner that connect or
     * processGatewayRedirect started.
     */
    private val certificateErrorReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        override fun onMAMReceive(context: Context, intent: Intent) {
            VxTrace.issue(VxTrace.Type.LOCATION)
            loadingIndicator!!.hide()
            VxApplication.getCurrentConnectionStatus()
        }
    }

    /**
     * Inflates and themes the layout, reads the launch extras into the object fields and
     * loginRouting, then runs setup before any connect, since setup is what fills the URL field.
     */
    override fun onMAMCreate(savedInstanceState: Bundle?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.onMAMCreate(savedInstanceState)

        binding = ActivityLoginConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VxInitialize.initializeLayout(this)
        binding.loginHeader.setImage(R.drawable.nodes_blue)

        if (VxInterface.isDarkMode(this)) {
            binding.screenLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkTableBackground))
        }

        // Did the calling program ask us to connect automatically?
        try {
            // A missing extra gives false, and any exception while reading it also leaves the
            // default false.
            autoLogin = intent.getBooleanExtra("AutoConnect", false)
        } catch (ignore: Exception) {
        }

        val loginRouting = VxApplication.getUserSession().loginRouting

        // Did the calling program launch this interface with document data?
        try {
            // Both values are skipped when the session has no loginRouting; without the extras,
            // printDocument becomes null and printCopies 1.
            loginRouting?.printDocument = intent.getParcelableExtra("mxDocument")
            loginRouting?.printCopies = intent.getIntExtra("printCopies", 1)
        } catch (ignore: Exception) {
        }

        // Do this only AFTER initialization is complete
        setup()

        // Time to automatically connect to MX? (onMAMResume connects when LoginRouting.autoLogin is set)
        if (autoLogin && !LoginRouting.autoLogin) {
            // When LoginRouting.autoLogin is already set, onMAMResume calls connect itself, so
            // skipping here keeps one launch from issuing two logon requests.
            connect(null)
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }


    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. Result code 6 from QRCodeActivity reopens the scanner, code 4
     * copies the qrCodeValue extra into the URL field, and any other code leaves the field as it
     * was.
     */
    private var qrCodeScanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == 6) {
            scanQrCode()
        } else if (result.resultCode == 4) {
            val data = result.data
            // A code 4 result without an intent is only logged; the field keeps its previous text.
            if (data == null) {
                Message.issue("LoginConnectActivity - scanQrCode - No intent data found")
                return@registerForActivityResult
            }
            val qrCodeValue = data.getStringExtra("qrCodeValue")
            binding.mobileConnectorUrl.setText(qrCodeValue)
        }
    }

    // Configure and initialize special login screen operational functionality
    private fun setup() {
        // The base class setup runs on viewLayout first; then the URL field is filled from Config
        // and, unless the URL is managed, its right-hand drawable becomes the way into the QR
        // scanner.
        VxTrace.issue(VxTrace.Type.ENTRY)

        // Perform "setup" operations within the base class
        super.setup(binding.viewLayout)

        infoView?.title?.text = resources.getString(R.string.ConnectToPrint)

        // A managed URL is stored in Config first, so the field shows it
        val urlManaged = VxManaged.isUrl(this)
        // Enter the MX connector URL...
        binding.mobileConnectorUrl.setText(Config.mobileConnectorURL)
        // For a managed URL the field is disabled and its compound drawables are removed, so
        // neither typing nor the QR icon can change the value from Config that it shows.
        if (!urlManaged) {
            binding.mobileConnectorUrl.isEnabled = true
            // Only a tap on the right drawable launches the scanner; taps on other drawable
            // positions do nothing.
            binding.mobileConnectorUrl.setDrawableClickListener({ target ->
                if (target == DrawableClickListener.DrawablePosition.RIGHT) {
                    val intent = Intent(this, QRCodeActivity::class.java)
                    intent.putExtra("QrCodeScanUsage", QRCodeActivity.QrCodeScanUsage.MX_URL.ordinal)
                    qrCodeScanLauncher.launch(intent)
                }
            })
        } else {
            Message.issue("LoginActivity : showCredentialsLayout : MX URL is managed")
            binding.mobileConnectorUrl.isEnabled = false
            binding.mobileConnectorUrl.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }

        // Passing null here hides the privacy alert, re-enables both buttons and records the alert
        // flag in Config each time setup runs.
        hideHpPrivacy(null)
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Shows four help tags in a chain, each one started from the previous tag's completion
     * callback: URL field, QR icon, connect button, then cancel button. Nothing is shown while the
     * privacy alert is visible. Positions are read again at every step.
     */
    override fun helpTapped(view: View) {
        super.helpTapped(view)
        if (binding.hpPrivacyAlert.visibility == View.VISIBLE) {
            return
        }
        val location = IntArray(2)
        var x: Int
        var y: Int
        binding.mobileConnectorUrl.getLocationOnScreen(location)
        x = location[0]
        y = location[1]
        // The first tag sits a quarter of the way along the field and one field height above its
        // top. For example, a field at (40, 600) that is 800 wide and 120 high gives (240, 480).
        x += binding.mobileConnectorUrl.width / 4
        y -= binding.mobileConnectorUrl.height

        HelpTag.displayHelp( activity, getString(R.string.EnterMobileConnectorUrl), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000
        ) {
            binding.mobileConnectorUrl.getLocationOnScreen(location)
            // The second tag points right at the field's right end, 100 pixels in from the edge
            // and half a field height above the top, which is where the QR drawable sits.
            x = location[0] + binding.mobileConnectorUrl.width - 100
            y = location[1] - binding.mobileConnectorUrl.height / 2
            HelpTag.displayHelp( activity, getString(R.string.TapQrCode), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_RIGHT, 2000
            ) {
                binding.connectButton.getLocationOnScreen(location)
                x = location[0]
                y = location[1] - binding.connectButton.height
                HelpTag.displayHelp( activity, getString(R.string.TapToConnect), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000
                ) {
                    binding.cancelButton.getLocationOnScreen(location)
                    x = location[0] + binding.cancelButton.width / 3
                    y = location[1] - binding.cancelButton.height
                    // Passing null as the last callback ends the chain.
                    HelpTag.displayHelp( activity, getString(R.string.TapMainMenu), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, null
                    )
                }
            }
        }
    }

    /**
     * Used by the launcher callback to reopen the scanner with the same MX_URL usage that the
     * drawable tap sends.
     */
    private fun scanQrCode() {
        val intent = Intent(this, QRCodeActivity::class.java)
        intent.putExtra("QrCodeScanUsage", QRCodeActivity.QrCodeScanUsage.MX_URL.ordinal)
        qrCodeScanLauncher.launch(intent)
    }

    /**
     * Takes a View so it fits a click-handler signature; the calls in this class pass null. The
     * order matters: validate the field, reset the session URLs, persist the URL, show the
     * spinner, then issue the request.
     */
    fun connect(view: View?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        // Let's perform some types of validations prior to attempting to connect...

        // Check to ensure there is an MX connector URL specified...
        if (TextUtils.isEmpty(binding.mobileConnectorUrl.text.toString())) {
            // An empty field stops here with a notification, and no request is sent.
            VxNotificationView.post(
                getString(R.string.MobileConnectorUrlNotSpecified),
                null
            )
            return
        }

        vxNotificationView?.hideNotificationView()

        // Clear the redirectedURL
        VxApplication.getUserSession().redirectedURL = ""
        // Both session URLs are cleared before every attempt, so nothing from an earlier server is
        // carried into this one.
        VxApplication.getUserSession().discoveryURL = ""

        // A different connector URL invalidates any stored guest and gateway access...
        if (!Config.mobileConnectorURL.equals(binding.mobileConnectorUrl.text.toString(), ignoreCase = true)) {
            // The comparison ignores case, so a change only in letter case keeps the stored guest
            // and gateway access; any other change clears both before the new URL is saved.
            Guest.clearAccess(this)
            Gateway.clearAccess(this)
        }

        // Saved before the request goes out, so Config holds the URL being tried even if the
        // request then fails.
        Config.mobileConnectorURL = binding.mobileConnectorUrl.text.toString()
        Config.save(this)

        loadingIndicator?.show(resources.getString(R.string.Connecting))

        // Dispatch request...
        val request = VxRequest(LogonOptions())
        // Checks run in order and the first match wins. HTTP 500 only hides the spinner, fault
        // type 5 shows the credentials screen, and any other fault text or type, or a 404 or 401,
        // calls refresh. Otherwise a gateway-direct setup first runs GatewayDiscovery, and every
        // other setup goes straight to routeToLogin.
        request.setRequestResponseCallback { vxRequest: VxRequest, vxResponse: VxResponse ->
            val statusCode = vxRequest.vxHttp.httpStatusCode
            Message.issue("LoginConnectActivity - status code = $statusCode")

            if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // Server error...
                this.loadingIndicator?.hide()
                return@setRequestResponseCallback
            }
            if ((vxResponse.vxFaultItem.faultType.equals("5", ignoreCase = true))) {
                this.loadingIndicator?.hide()
                // Show the credentials screen...
                showCredentialsLayout()
                return@setRequestResponseCallback
            }
            if (!TextUtils.isEmpty(vxResponse.vxFaultItem.faultString) || !TextUtils.isEmpty(vxResponse.vxFaultItem.faultType) || statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                refresh()
                return@setRequestResponseCallback
            }

            if (!UserSession.isGatewayDirect()) {
                routeToLogin(request)
                return@setRequestResponseCallback
            }

            val gatewayRequest = VxRequest(GatewayDiscovery())
            // The discovery response is not inspected; routeToLogin runs whatever it returns, and
            // refresh runs only when issue reports that the request could not be sent.
            gatewayRequest.setRequestResponseCallback { _: VxRequest?, _: VxResponse? -> routeToLogin(request) }
            if (!gatewayRequest.issue()) {
                refresh()
            }
        }
        request.issue()
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    // We've done the main work, time to see if we can log in...
    private fun routeToLogin(request: VxRequest) {
        // Chooses the screen after a usable logon-options response. A missing server X gives a
        // notice and refresh. Otherwise, guest access offered by the server and enabled in Config
        // picks one of three guest screens, and anything else goes to gateway or credential login.
        loadingIndicator?.hide()

        // Server X is offline...
        if (!UserSession.isServerxAvailable()) {
            VxNotificationView.post(
                getString(R.string.UnableToConnectToServerX),
                null
            )
            refresh()
            return
        }

        // Guest Access is available,
        val logonOptions = VxApplication.getUserSession().logonOptions
        // All three conditions must hold; a null logonOptions skips guest handling entirely.
        if (logonOptions != null && logonOptions.guestAvailable && Config.guestLogin) {
            // Guest registration is pending
            if (Config.guestPending) {
                // guestPending is checked before guestAuthenticated, so a pending registration
                // wins when both flags are set.
                showGuestAuthentication()
                return
            } else if (Config.guestAuthenticated) {
                // We have a guest session!
                showGuestLogin()
                return
            } else {
                // We don't have a guest session!
                showGuestRegistration()
                return
            }
        }

        // We don't have Guest access...
        if (UserSession.isGatewayAuthentication()) {
            showGateway()
        } else {
            showCredentialsLayout()
        }
    }

    /**
     * Each resume re-reads loginRouting.redirectUri from the launch intent, taking the appLinkData
     * extra first and then the data URI. A link is tried as a route link, which connects, and
     * otherwise as a gateway or guest redirect. With no link at all, LoginRouting.autoLogin and a
     * non-empty field start connect. Every early return skips the field refill at the end.
     */
    override fun onMAMResume() {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.onMAMResume()

        // Listen for certificate errors while this screen is showing...
        registerReceiver(
            certificateErrorReceiver,
            IntentFilter("CertificateError"),
            Context.RECEIVER_NOT_EXPORTED
        )

        // Reset this on every resume...
        val loginRouting = VxApplication.getUserSession().loginRouting
        // Cleared at the start of every resume; the lines below set it again only from the current
        // intent.
        loginRouting?.redirectUri = ""

        // Pick up any URL passed in with the launch intent
        val intent = getIntent()
        if (intent != null) {
            val uri = intent.data
            var url: String

            // Next generation non-legacy supported method...
            try {
                val redirectedURL = intent.getStringExtra("appLinkData")
                // When the extra is absent the !! throws, and the catch leaves redirectUri empty,
                // which is the normal case with no app link.
                url = Uri.parse(redirectedURL!!).toString()
                loginRouting?.redirectUri = url
            } catch (ignore: Exception) {
                loginRouting?.redirectUri = ""
            }

            // Keep the legacy support intact...
            if (uri != null && loginRouting != null) {
                // The data URI is used only when no app-link URL was stored.
                if (loginRouting.redirectUri.length == 0) {
                    url = uri.toString()
                    loginRouting.redirectUri = url
                    Message.issue("LEGACY URL received (" + loginRouting.redirectUri + ")")
                }
            }

            // Reached only for an app link without a data URI. True from processUrlRouting means
            // connect has started. Otherwise a link starting with Gateway.redirectUri (case
            // ignored) is handled as a redirect, and anything else falls through to the field
            // refill.
            if (uri == null && loginRouting != null && loginRouting.redirectUri.length > 0) {
                Message.issue("appLinkData URL received (" + loginRouting.redirectUri + ")")
                if (processUrlRouting()) {
                    // We are autoconnecting, don't do anything further... connection has been initiated...
                    return
                } else {
                    if (loginRouting.redirectUri.startsWith(
                            Gateway.redirectUri,
                            true
                        )
                    ) {
                        processGatewayRedirect(loginRouting)
                        VxTrace.issue(VxTrace.Type.EXIT)
                        return
                    }
                }
            }

            // We do NOT want the code at the bottom of this section to execute...
            else if (uri != null) {
                // Any intent data URI is taken as a route link or a gateway redirect and ends resume
                // here, so the auto-connect branch below is skipped.
                Message.issue("LoginConnectActivity - onResume - INTENT data found")
                // Query parameters may carry authorization codes, so they are not logged
                Message.issue("URL received (" + uri.buildUpon().clearQuery().build() + ")")
                if (loginRouting != null) {
                    // This replaces any appLinkData value, so when a data URI is present it is the
                    // link that gets processed.
                    loginRouting.redirectUri = uri.toString()
                }
                // A route link (as on a printer's QR code) connects and routes; anything else is a
                // gateway redirect
                if (processUrlRouting()) {
                    VxTrace.issue(VxTrace.Type.EXIT)
                    return
                }
                if (loginRouting != null) {
                    // processGatewayRedirect checks the gateway prefix itself, so a URI that is
                    // neither a route link nor a redirect ends with only the log line.
                    processGatewayRedirect(loginRouting)
                }
                VxTrace.issue(VxTrace.Type.EXIT)
                return
            }

            // Check whether we should attempt to automatically logon...
            else if (binding.mobileConnectorUrl.text != null && binding.mobileConnectorUrl.text.length > 0 && LoginRouting.autoLogin) {
                // Reached only when there is neither a data URI nor a stored app link, and only
                // when the field already holds a URL.
                connect(null)
                VxTrace.issue(VxTrace.Type.EXIT)
                return
            }
        }

        // Restore the configured connector URL if the field is empty...
        if (binding.mobileConnectorUrl.text != null && binding.mobileConnectorUrl.text.length == 0) {
            // Only an empty field is refilled, so text the user typed but has not connected with
            // survives a pause and resume.
            binding.mobileConnectorUrl.setText(Config.mobileConnectorURL)
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    override fun onMAMPause() {
        // Pairs with the registration in onMAMResume, so each resume/pause cycle registers and
        // unregisters the receiver once.
        super.onMAMPause()

        // Registered again on the next resume
        VxInterface.unregisterReceiver(this, certificateErrorReceiver)
    }

    /**
     * Decides whether loginRouting.redirectUri is a route link. If so, it copies the type, pull
     * and ppq query values into urlRouting, clears the redirect, starts connect and returns true.
     * A method value of route (any case) marks a route link. With no method value, a URL starting
     * with UrlRouting.getLegacyRedirect() counts only when logonOptions.urlScheme is Legacy. A
     * null mode compares unequal, giving false.
     */
    private fun processUrlRouting(): Boolean {
        var urlRouting: UrlRouting? = null
        if (VxApplication.getUserSession() != null) {
            urlRouting = VxApplication.getUserSession().urlRouting
        }

        val loginRouting = VxApplication.getUserSession().loginRouting
        val url = if (loginRouting != null) loginRouting.redirectUri else ""

        val safeUrl = UrlQuerySanitizer(url)
        var urlMode = safeUrl.getValue("method")

        // RouteToType uses Legacy
        if (urlMode == null) {
            val logonOptions = VxApplication.getUserSession().logonOptions
            val urlScheme = if (logonOptions == null) "" else logonOptions.urlScheme
            if (urlScheme.equals("Legacy", ignoreCase = true) && loginRouting != null && loginRouting.redirectUri.startsWith(
                    UrlRouting.getLegacyRedirect(),
                    true
                )
            ) {
                urlMode = "route"
            }
        }

        if (urlMode.equals("route", ignoreCase = true)) {
            // Should already be set, but allocate one just in case...
            if (urlRouting == null) {
                Message.issue("URL Options is NULL, this should not happen.... Allocating to ensure continuation")
                urlRouting = UrlRouting()
            }

            // Clear this for the next process...
            if (loginRouting != null) {
                // Cleared before connect starts, so later checks of redirectUri see no pending
                // link.
                loginRouting.redirectUri = ""
            }

            // clear drops any earlier routing before the three values are copied in; a parameter
            // missing from the URL is stored as null, so method=route&type=x&pull=p gives type x,
            // pull p and ppq null.
            urlRouting.clear()
            urlRouting.active = true
            urlRouting.type = safeUrl.getValue("type")
            urlRouting.pullPrinterName = safeUrl.getValue("pull")
            urlRouting.ppqPrinterName = safeUrl.getValue("ppq")

            Message.issue("QRCode Redirect - TYPE              = " + urlRouting.type)
            Message.issue("QRCode Redirect - PULL PRINTER NAME = " + urlRouting.pullPrinterName)
            Message.issue("QRCode Redirect - PPQ  PRINTER NAME = " + urlRouting.ppqPrinterName)

            connect(null)
            return true
        }

        return false
    }

    /**
     * Acts only on links starting with Gateway.redirectUri (case ignored). A non-empty code value
     * is a gateway login: it is stored in the session and exchanged for an access token. Otherwise
     * a non-empty verifyCode is a guest verification, checked against logonOptions and the Config
     * guest flags before it is saved. If both values are present, code wins; if neither is,
     * nothing happens.
     */
    private fun processGatewayRedirect(loginRouting: LoginRouting) {
        if (loginRouting.redirectUri.startsWith(Gateway.redirectUri, true)) {
            val safeUrl = UrlQuerySanitizer(loginRouting.redirectUri)
            val authCode = safeUrl.getValue("code")
            val verifyCode = safeUrl.getValue("verifyCode")

            // This is a Gateway login...
            if (!TextUtils.isEmpty(authCode)) {
                VxApplication.getUserSession().setAuthCode(authCode)

                loadingIndicator?.show(resources.getString(R.string.PreparingForSession))

                // Dispatch request...
                val request = VxRequest(GatewayGetAccessToken())
                val gatewayGetAccessToken = request.requestObject as GatewayGetAccessToken
                gatewayGetAccessToken.authCode = VxApplication.getUserSession().authCode
                // Success means there is no fault text: a missing HTTP object, parser or fault
                // item, or an empty fault string, marks the token valid, sets auto login and opens
                // the gateway screen. Any fault text hides the spinner and clears both stored
                // guest and gateway access.
                request.setRequestResponseCallback { vxRequest: VxRequest, vxResponse: VxResponse? ->
                    if (vxRequest.vxHttp == null
                        || (vxRequest.vxHttp.xmlParser == null)
                        || vxRequest.vxHttp.xmlParser.vxFaultItem == null
                        || vxRequest.vxHttp.xmlParser.vxFaultItem.faultString.isEmpty()
                    ) {
                        VxApplication.accessTokenValid = true
                        LoginRouting.setAutoLogin(true)
                        showGateway()
                        return@setRequestResponseCallback
                    }
                    this.loadingIndicator?.hide()
                    Guest.clearAccess(this)
                    Gateway.clearAccess(this)
                }
                request.issue()
            }

            // This is a Guest login...
            else if (!TextUtils.isEmpty(verifyCode)) {
                val logonOptions = VxApplication.getUserSession().logonOptions
                // A null logonOptions skips this check, so the guest flow goes on using the Config
                // flags alone.
                if (logonOptions!=null && !logonOptions.guestAvailable) {
                    // Each rejection returns at once and posts its notice later on the main
                    // looper, after 500 or 1000 milliseconds as passed to postDelayed.
                    Handler(Looper.getMainLooper()).postDelayed({
                        VxNotificationView.post(
                            getString(R.string.GuestDisabled),
                            ""
                        )
                    }, 500)
                    return
                }

                // The code is accepted only when guest login is enabled and a registration is
                // pending; otherwise the user is sent back to registration after the notice.
                if (!Config.guestLogin || !Config.guestPending) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        VxNotificationView.post(
                            getString(R.string.GuestNotRegistered),
                            ""
                        )
                        showGuestRegistration()
                    }, 1000)
                    return
                }
                // An already authenticated guest keeps its session, and the new code is dropped.
                if (Config.guestAuthenticated) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        VxNotificationView.post(
                            getString(R.string.GuestAlreadyAuthenticated),
                            ""
                        )
                    }, 1000)
                    return
                }

                // Save the code and continue to guest authentication...
                Config.guestAuthCode = verifyCode
                Config.save(this)
                showGuestAuthentication()
            }
            VxTrace.issue(VxTrace.Type.EXIT)
        }
    }

    /**
     * Opens a fixed external privacy page; the view argument only fits a click-handler signature.
     */
    fun routeToHpPrivacy(view: View) {
        VxInterfaceProcessing.openWebPage("https://www.hp.com/us-en/privacy/privacy-central.html")
    }

    /**
     * Sets both layouts to full opacity, enables the connect and cancel buttons, removes the alert
     * from layout, and saves the alert flag as true in Config.
     */
    fun hideHpPrivacy(view: View?) {
        binding.loginHeader.alpha = 1.0f
        binding.viewLayout.alpha = 1.0f
        binding.connectButton.isEnabled = true
        binding.cancelButton.isEnabled = true
        binding.hpPrivacyAlert.visibility = View.GONE

        Config.hpPrivacyAlert = true
        Config.save(this)
    }
}
