/*
 * Runs a web sign-in page inside a WebView and hands the outcome back to the login flow. setup
 * reads the "UrlString" extra, configures the WebView and installs MyWebViewClient, which watches
 * each navigation. A URL that starts with the redirect prefix is passed as "appLinkData" to
 * LoginConnectActivity, and this activity finishes. A bad start URL turns auto-login off and
 * routes back to login. While resumed, the activity listens for "VxNotificationView" broadcasts
 * and shows them as notifications, and it stops listening on pause.
 */
package com.prilavio.vpsxprint.session

import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxInterfaceProcessing
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityWebAuthBinding
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.login.LoginConnectActivity
import com.prilavio.vpsxprint.session.login.LoginRouting
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity
import java.net.URL

class WebAuthActivity : MAMAppCompatActivity() {

    /**
     * Set to this in onMAMCreate, before any broadcast can arrive, so the receiver has an activity
     * to attach notifications to.
     */
    private lateinit var activity: Activity
    private lateinit var binding: ActivityWebAuthBinding
    /**
     * Stays null until setup parses the extra; it is only assigned when parsing succeeds.
     */
    private var url: URL? = null

    /**
     * Holds the view returned by the last show call and is passed back in, so each later broadcast
     * works from the current notification view.
     */
    var vxNotificationView: VxNotificationView? = null

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        VxTrace.issue(VxTrace.Type.ENTRY)
        activity = this
        binding = ActivityWebAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VxInitialize.initializeActivity(this)
        VxInitialize.initializeLayout(this)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Runs after the binding is inflated because it touches binding.webAuthWebview, and it may
        // finish the activity during creation.
        setup()
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun setup() {
        VxTrace.issue(VxTrace.Type.ENTRY)
        try {
            // A missing extra or a malformed string makes URL throw, so the catch posts the error
            // and closes without loading anything.
            val urlString = intent.getStringExtra("UrlString")
            url = URL(urlString)
        }
        catch (err: Exception) {
            VxNotificationView.post(resources.getString(R.string.Error), err.toString())
            closeWebAuth(null)
            return
        }
        binding.webAuthWebview.settings.loadWithOverviewMode = true
        binding.webAuthWebview.settings.useWideViewPort = true
        binding.webAuthWebview.settings.displayZoomControls = false
        binding.webAuthWebview.settings.allowFileAccess = false
        binding.webAuthWebview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.webAuthWebview.settings.javaScriptEnabled = true
        // Together with overview mode and the wide viewport, a scale of 1 opens the page zoomed
        // out to fit the screen width.
        binding.webAuthWebview.setInitialScale(1)
        binding.webAuthWebview.isHorizontalScrollBarEnabled = false
        binding.webAuthWebview.isVerticalScrollBarEnabled = false
        binding.webAuthWebview.settings.setSupportZoom(false)

        binding.webAuthWebview.webViewClient = MyWebViewClient()
        // Reading the client back gives the instance just assigned, and setActivity must run
        // before loadUrl so the redirect branch has an activity to start from and finish.
        val client = binding.webAuthWebview.webViewClient as MyWebViewClient
        client.setActivity(this)
        try {
            binding.webAuthWebview.loadUrl(url.toString())
        }
        catch (err: Exception) {
            Message.logException("WebAuthActivity", "", err)
        }
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun closeWebAuth(view: View?) {
        // Auto-login is switched off before routing to login, then this screen finishes. The View
        // argument is unused, so callers in code pass null.
        LoginRouting.setAutoLogin(false)
        VxInterfaceProcessing.routeToLogin(null)
        finish()
    }

    override fun onMAMResume() {
        super.onMAMResume()
        VxTrace.issue(VxTrace.Type.ENTRY)
        VxInterface.processActivityOnResume(this)
        // The receiver is registered on resume and removed on pause, so notifications arrive only
        // in the foreground. RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        registerReceiver(notificationViewReceiver, IntentFilter("VxNotificationView"), Context.RECEIVER_NOT_EXPORTED)
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    override fun onMAMPause() {
        super.onMAMPause()
        VxTrace.issue(VxTrace.Type.ENTRY)
        VxInterface.unregisterReceiver(this, notificationViewReceiver)
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    var notificationViewReceiver: BroadcastReceiver = object : MAMBroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        override fun onMAMReceive(context: Context, intent: Intent) {
            // The previous view goes in and the returned one replaces it.
            vxNotificationView = VxNotificationView.show(activity, intent, vxNotificationView)
        }
    }

    class MyWebViewClient : WebViewClient() {
        private var activity: Activity? = null
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @TargetApi(Build.VERSION_CODES.KITKAT)
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.d("WebAuthActivity", "onReceivedSslError - " + error.primaryError.toString())
            Log.d("WebAuthActivity", "SysOpt Validate Cert -> " + Config.systemOptValidateCertificate)
            Log.d("WebAuthActivity", "User   Validate Cert -> " + Config.validateCertificate)
            // Continue past the certificate error only when validation is turned off both system-wide and by the user
            if (Config.systemOptValidateCertificate == false && Config.validateCertificate == false) {
                // proceed lets the page load despite the certificate error. In every other case
                // the error is not passed over here.
                handler.proceed()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            super.shouldOverrideUrlLoading(view, request)
            if (request?.url != null) {
                val requestUrl = request.url.toString()
                if (requestUrl.startsWith(Gateway.redirectUri)) {
                    val intent = Intent(activity, LoginConnectActivity::class.java)
                    intent.putExtra("appLinkData", request.url.toString())
                    activity?.startActivity(intent)
                    // Finishing takes the sign-in page off the back stack once the redirect has
                    // been handed over.
                    activity?.finish()
                    return true
                }
            }
            return false
        }

        /**
         * Must be called before navigation starts, otherwise activity is null when a redirect is
         * caught.
         */
        fun setActivity(webAuthActivity: WebAuthActivity) {
            activity = webAuthActivity
        }
    }
}
