/*
 * Shows the sign-in gateway screen and, depending on session state, closes it, prompts an import,
 * or starts sign-in. onMAMCreate inflates the binding, applies dark-mode colors and then calls
 * setup. Sign-in either goes straight to issueGatewayLogin when a stored access token exists, or
 * first requests an authorization-code URL and opens the gateway prompt from that request's
 * callback. The cancel button becomes guest registration when isGuestAvailable is true, and a help
 * tap shows two help tags in sequence over the login and cancel buttons.
 */
package com.prilavio.vpsxprint.session.login

import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.core.content.ContextCompat

import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityLoginGatewayBinding
import com.prilavio.vpsxprint.requests.GatewayGetCodeUrl
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.screens.views.HelpTag
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Authentication
import com.prilavio.vpsxprint.session.Guest
import com.prilavio.vpsxprint.session.UserSession

///////////////////////////////////////////////////////////////////////////////////////////////
// Class:       LoginGatewayActivity
// Purpose:     Display of login screen to commence authentication process.
//
///////////////////////////////////////////////////////////////////////////////////////////////
class LoginGatewayActivity : LoginScreen()
{
    /**
     * Assigned in onMAMCreate before setup runs, and setup and the handlers read views through it,
     * so any use before that assignment throws.
     */
    private lateinit var binding: ActivityLoginGatewayBinding

    //------------------------------------------------------------------------------------
    // Function:    onMAMCreate
    // Purpose:     Called when this activity is created.
    //------------------------------------------------------------------------------------
    override fun onMAMCreate(savedInstanceState: Bundle?)
    {
        VxTrace.issue(VxTrace.Type.ENTRY)
        super.onMAMCreate(savedInstanceState)

        binding = ActivityLoginGatewayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        VxInitialize.initializeLayout(this)

        binding.loginHeader.setImage(R.drawable.user)
        if (VxInterface.isDarkMode(this)) {
            binding.screenLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkTableBackground))
        }

        // Must follow the binding assignment and setContentView, because setup reads binding views
        // and passes binding.viewLayout to the base setup.
        setup()
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    //------------------------------------------------------------------------------------
    // Function:    setup
    // Purpose:     Complete setup of this activity based on session state.
    //------------------------------------------------------------------------------------
    private fun setup()
    {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.setup(binding.viewLayout)

        if (UserSession.isActive())
        {
            // With an active session, a pending print document in the routing sends the user to
            // importPrompt instead of finishing; both early returns leave the rest of setup
            // undone.
            if (VxApplication.getUserSession().loginRouting?.printDocument != null) { importPrompt(); return }
            finish()

            VxTrace.issue(VxTrace.Type.EXIT)
            return
        }

        // Black is the default label color; the next line overrides it with light gray in dark
        // mode.
        binding.signedOutLabel.setTextColor(Color.BLACK)
        if (VxInterface.isDarkMode(this)) { binding.signedOutLabel.setTextColor(getColor(R.color.light_gray)) }

        if (isGuestAvailable()) { binding.cancelButton.setText(R.string.LoginAsGuest) }

        // When autoLogin is set, sign-in starts without a tap, passing null because there is no
        // originating view.
        if (LoginRouting.autoLogin) { startLoginProcess(null) }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    //------------------------------------------------------------------------------------
    // Function:    helpTapped
    // Purpose:     Called when the help "tap" is performed.
    //------------------------------------------------------------------------------------
    override fun helpTapped(view: View)
    {
        super.helpTapped(view)

        val coordinate = IntArray(2)
        binding.loginButton.getLocationOnScreen(coordinate)

        // The tag point sits one third across the button and one button height above its top, e.g.
        // a button at (100, 800) sized 300 by 60 gives (200, 740).
        var x   = coordinate[0]
        var y   = coordinate[1]
        x += binding.loginButton.width / 3; y -= binding.loginButton.height

        var message = getString(R.string.TapToSignin)
        // The second help tag is shown from the first tag's completion block, so the tags appear
        // one after the other; that block reuses and overwrites coordinate, x, y and message.
        HelpTag.displayHelp(activity, message, binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000) {

            binding.cancelButton.getLocationOnScreen(coordinate)
            x   = (coordinate[0]) + (binding.cancelButton.width / 3); y = (coordinate[1]) - (binding.cancelButton.height)
            message = getString(if (isGuestAvailable()) { R.string.TapToRegisterGuest } else { R.string.TapMainMenu })
            HelpTag.displayHelp(activity, message, binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, null)
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Function:    startLoginProcess
    // Purpose:     Called when login process has been triggered and needs to be started.
    //-----------------------------------------------------------------------------------------------------------------------------
    fun startLoginProcess(view: View?)
    {
        VxTrace.issue(VxTrace.Type.ENTRY)
        // Guest.clearAccess is called before either sign-in path is chosen.
        Guest.clearAccess(this)

        val accessToken = Config.accessToken
        // A null or empty token both fall through to requesting an authorization-code URL.
        if ((accessToken != null) && (accessToken.isNotEmpty())) {
            issueGatewayLogin()
            VxTrace.issue(VxTrace.Type.EXIT)
            return
        }

        loadingIndicator?.show(resources.getString(R.string.LoadingBrowser))
        val vxRequest = VxRequest(GatewayGetCodeUrl())
        // The callback hides the indicator shown above, then reads authCodeUrl from the response's
        // request object; when it is null or empty, an error notification is posted instead of
        // opening the gateway prompt.
        vxRequest.requestResponseCallback = { vxRequest, _ ->
            loadingIndicator?.hide()
            val requestObject = vxRequest.requestObject as GatewayGetCodeUrl
            if (!TextUtils.isEmpty(requestObject.authCodeUrl)) { Authentication.gatewayPrompt() }
            else { VxNotificationView.post("Error Building Authentication URL", null) }
        }

        vxRequest.issue()
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Function:    cancel
    // Purpose:     Closes this activity.  Use guest option if configuration allows.
    ///////////////////////////////////////////////////////////////////////////////////////////
    override fun cancel(view: View?)
    {
        VxTrace.issue(VxTrace.Type.ENTRY)
        // When a guest option exists, this only shows guest registration and does not call
        // super.cancel.
        if (isGuestAvailable()) { showGuestRegistration() }
        else { super.cancel(view) }
        VxTrace.issue(VxTrace.Type.EXIT)
    }
} // End of class
