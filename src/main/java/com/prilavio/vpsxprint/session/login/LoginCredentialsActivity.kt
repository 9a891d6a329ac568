/*
 * Collects a userid and password for a logon, pre-filling both from Config and disabling any field
 * that VxManaged reports as managed. onMAMCreate inflates the binding and then runs setup, which
 * either leaves at once when a session is already active or wires the password toggle, the
 * keyboard Done action and optional auto-login. login saves the typed values to Config, clears
 * guest and gateway access, and issues VxLogon; only a fault-free response triggers MxSystemInfo,
 * whose callback hides the indicator and broadcasts logon completion. helpTapped chains four help
 * tags through completion callbacks, and cancel offers guest registration when a guest is
 * available.
 */
package com.prilavio.vpsxprint.session.login

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxManaged
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityLoginCredentialsBinding
import com.prilavio.vpsxprint.requests.VxLogon
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.screens.views.DrawableClickListener
import com.prilavio.vpsxprint.screens.views.HelpTag
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Gateway
import com.prilavio.vpsxprint.session.Guest
import com.prilavio.vpsxprint.session.MxSystemInfo
import com.prilavio.vpsxprint.session.UserSession

/**
 * User login via userid/password
 */
class LoginCredentialsActivity : LoginScreen() {

    /**
     * Stays null until onMAMCreate inflates the layout, and every access goes through a safe call,
     * so code reached before inflation does nothing.
     */
    private var binding: ActivityLoginCredentialsBinding? = null
    /**
     * Whether the password shows as plain text; setup resets it to false and each tap on the right
     * drawable flips it.
     */
    private var passwordDisplayed = false

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.onMAMCreate(savedInstanceState)
        binding = ActivityLoginCredentialsBinding.inflate(layoutInflater).also {
            setContentView(it.root)
            VxInitialize.initializeLayout(this@LoginCredentialsActivity)
            it.loginHeader.setImage(R.drawable.user)
            if (VxInterface.isDarkMode(this@LoginCredentialsActivity)) {
                it.screenLayout.setBackgroundColor(ContextCompat.getColor(this@LoginCredentialsActivity,R.color.darkTableBackground))
            }
        }
        // Runs after binding is assigned because setup reads the userid, password and button views
        // from it.
        setup()
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    private fun setup() {
        VxTrace.issue(VxTrace.Type.ENTRY)
        super.setup(binding?.viewLayout)

        // An active session means the form is never filled: a pending printDocument in
        // loginRouting leads to importPrompt, otherwise the activity finishes, and the return
        // skips everything below.
        if (UserSession.isActive()) {
            if (VxApplication.getUserSession().loginRouting?.printDocument != null)
                importPrompt()
            else {
                finish()
                VxTrace.issue(VxTrace.Type.EXIT)
            }
            return
        }

        passwordDisplayed = false
        binding?.password?.setDrawableClickListener { position ->
            when (position) {
                DrawableClickListener.DrawablePosition.RIGHT -> {
                    // Starting from false, the first tap shows plain text with the visibility_off
                    // icon, and a second tap masks the text again with the visibility icon.
                    passwordDisplayed = !passwordDisplayed
                    if (passwordDisplayed) {
                        binding?.password?.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                        binding?.password?.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.visibility_off_gray,0)
                    }
                    else {
                        binding?.password?.setTransformationMethod(PasswordTransformationMethod.getInstance())
                        binding?.password?.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.visibility_gray,0)
                    }
                }
                else -> {}
            }
        }

        // Managed values are stored in Config first, so the fields show them
        val useridManaged = VxManaged.isUserid(this@LoginCredentialsActivity)
        val passwordManaged = VxManaged.isPassword(this@LoginCredentialsActivity)
        val userid = Config.userid
        val password = Config.password

        // Focus goes to the userid field when no userid is stored, and to the password field only
        // when a userid exists but no password, so at most one of the two requests focus.
        binding?.userid?.let {
            it.setText(userid)
            it.isEnabled = true
            if (useridManaged) {
                Message.issue("LoginActivity : showCredentialsLayout : userid is managed")
                it.isEnabled = false
            }
            if (TextUtils.isEmpty(userid))
                it.requestFocus()
        }

        binding?.password?.let {
            it.setText(password)
            it.isEnabled = true
            if (passwordManaged) {
                Message.issue("LoginActivity : showCredentialsLayout : password is managed")
                it.isEnabled = false
            }
            if (!TextUtils.isEmpty(userid) && TextUtils.isEmpty(password))
                it.requestFocus()
            // The Done key submits the form through login(null); returning true consumes that
            // action, while any other action returns false and keeps its default handling.
            it.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login(null)
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }
        }

        // The relabelled button matches cancel, which opens guest registration under the same
        // condition.
        if (isGuestAvailable())
            binding?.cancelButton?.setText(R.string.LoginAsGuest)

        // Auto-login needs both stored values present and non-empty, so a stored userid without a
        // password leaves the form waiting for input.
        if(LoginRouting.autoLogin && userid != null && userid.isNotEmpty() && password != null && password.isNotEmpty())
            login(null)
        VxTrace.issue(VxTrace.Type.EXIT)
    }

    override fun helpTapped(view: View) {
        super.helpTapped(view)
        // x, y and location are shared by the nested callbacks; each tag's completion lambda
        // measures the next view, so the tags appear one after another.
        var x: Int
        var y: Int
        val location = IntArray(2)
        binding?.userid?.getLocationOnScreen(location)
        x = location[0]
        y = location[1]
        // The point moves right by a quarter of the field width and up by its height: a field at
        // (100, 600) that is 400 wide and 50 high gives (200, 550).
        x += binding?.userid?.width?.div(4) ?: 0
        y -= binding?.userid?.height ?: 0
        HelpTag.displayHelp(activity,getString(R.string.EnterUserid),binding?.screenLayout, Point(x,y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,2000) {
            binding?.password?.getLocationOnScreen(location)
            x = location[0]
            y = location[1]
            x += binding?.password?.width?.div(4) ?: 0
            y -= binding?.password?.height ?: 0
            HelpTag.displayHelp(activity,getString(R.string.EnterPassword),binding?.screenLayout, Point(x,y), HelpTag.ArrowDirection.ARROW_RIGHT,2000) {
                binding?.loginButton?.getLocationOnScreen(location)
                x = location[0]
                y = location[1]
                // The login button gets no horizontal shift, so its tag anchors at the button's
                // left edge, one button height above it.
                y -= binding?.loginButton?.height ?: 0
                HelpTag.displayHelp(activity,getString(R.string.TapToSignin),binding?.screenLayout, Point(x,y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,2000) {
                    binding?.cancelButton?.getLocationOnScreen(location)
                    x = location[0]
                    y = location[1]
                    x += binding?.cancelButton?.width?.div(3) ?: 0
                    y -= binding?.cancelButton?.height ?: 0
                    // Uses the same guest check as the cancel button label, so the hint describes
                    // what that button will actually do.
                    val message = if (isGuestAvailable())
                        getString(R.string.TapToRegisterGuest)
                    else
                        getString(R.string.TapMainMenu)
                    HelpTag.displayHelp(activity, message, binding?.screenLayout, Point(x,y),HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,2000,null)
                }
            }
        }
    }

    fun login(view: View?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        // With no server available, showConnect is shown and nothing is saved or sent.
        if (!UserSession.isServerxAvailable()) {
            showConnect()
            VxTrace.issue(VxTrace.Type.EXIT)
            return
        }

        Config.userid = binding?.userid?.text.toString()
        Config.password = binding?.password?.text.toString()
        // The credentials are saved before the request goes out, so they stay in Config even when
        // the logon then fails.
        Config.save(this)

        loadingIndicator?.show(resources.getString(R.string.EstablishingSession))

        // Guest and gateway access are cleared before the userid logon is issued.
        Guest.clearAccess(this@LoginCredentialsActivity)
        Gateway.clearAccess(this@LoginCredentialsActivity)

        VxRequest(VxLogon()).apply {
            requestResponseCallback = { _, response ->
                if(response.vxFaultItem == null || TextUtils.isEmpty(response.vxFaultItem.faultType)) {
                    this@LoginCredentialsActivity.loadingIndicator?.show(resources.getString(R.string.UpdatingSettings))
                    VxRequest(MxSystemInfo()).apply {
                        requestResponseCallback = { _, _ ->
                            this@LoginCredentialsActivity.loadingIndicator?.hide()

                            VxApplication.getContext().apply {
                                // The broadcast is sent once the MxSystemInfo response arrives,
                                // whatever it contains; setPackage limits delivery to this app's
                                // own package.
                                sendBroadcast(
                                    Intent("com.prilavio.vpsxprint.intune.NOTIFY_LOGON_COMPLETED").setPackage(
                                    packageName
                                )
                            ) }
                        }
                        issue()
                    }
                } else {
                    // The banner's receiver also hides the loading indicator.
                    VxNotificationView.post(getString(R.string.Error), response.vxFaultItem.faultString)
                }
            }
            // Both callbacks are assigned before their issue calls, so the response handling is in
            // place before each request is sent.
            issue()
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    override fun cancel(view: View?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        // When a guest is available, cancelling leads to guest registration instead of the
        // inherited cancel behaviour.
        if (isGuestAvailable())
            showGuestRegistration()
        else
            super.cancel(view)
        VxTrace.issue(VxTrace.Type.EXIT)
    }
}
