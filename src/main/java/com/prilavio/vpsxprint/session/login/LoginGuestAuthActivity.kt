/*
 * Shows a guest authentication screen where the user enters a code for the stored guest id and
 * sends it to the server. onMAMCreate inflates the binding, sets the header image and the
 * dark-mode background, then calls setup. setup fills in the guest id, focuses the code field and
 * makes the keyboard Done key submit the code. authenticate checks the code, saves it to Config
 * and issues a GuestAuthentication request. Its callback takes one of three paths: a gateway
 * response clears guest and gateway access and returns to the connect screen; a fault refreshes
 * the screen and reports the fault; any other result marks the guest authenticated and opens the
 * guest login. helpTapped chains five help tags, each passed as the trailing callback of the one
 * before it.
 */
package com.prilavio.vpsxprint.session.login

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityLoginGuestAuthBinding
import com.prilavio.vpsxprint.requests.GuestAuthentication
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.requests.VxResponse
import com.prilavio.vpsxprint.screens.views.HelpTag
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import com.prilavio.vpsxprint.session.Gateway
import com.prilavio.vpsxprint.session.Guest

class LoginGuestAuthActivity : LoginScreen() {
    /**
     * Assigned in onMAMCreate, and every other method dereferences it with !!, so none of them may
     * run before the layout has been inflated.
     */
    private var binding: ActivityLoginGuestAuthBinding? = null

    /**
     * On create
     * @param savedInstanceState saved instance state
     */
    override fun onMAMCreate(savedInstanceState: Bundle?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.onMAMCreate(savedInstanceState)
        binding = ActivityLoginGuestAuthBinding.inflate(layoutInflater)
        setContentView(binding!!.getRoot())

        VxInitialize.initializeLayout(this)
        binding!!.loginHeader.setImage(R.drawable.group_secure)

        // In dark mode the default background is replaced; in light mode the layout's own colour
        // is kept.
        if (VxInterface.isDarkMode(this)) {
            binding!!.screenLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.darkTableBackground))
        }

        this.setup()

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Setup
     */
    private fun setup() {
        VxTrace.issue(VxTrace.Type.ENTRY)

        super.setup(binding!!.viewLayout)

        infoView?.title?.text = this.getString(R.string.AuthenticateToPrint)

        binding!!.guestId.setText(Config.guestId)
        binding!!.authenticationCode.requestFocus()

        // The Done key takes the same path as the authenticate button, passing a null view. Any
        // other action returns false, so the default editor handling still runs.
        binding!!.authenticationCode.setOnEditorActionListener { textView: TextView?, actionId: Int, keyEvent: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                authenticate(null)
                return@setOnEditorActionListener true
            }

            false
        }

        VxTrace.issue(VxTrace.Type.EXIT)
    }

    /**
     * Help tapped
     * @param view view
     */
    override fun helpTapped(view: View) {
        super.helpTapped(view)

        // One buffer is reused for every anchor, and x and y are vars that the nested lambdas
        // capture and overwrite step by step.
        val loc = IntArray(2)

        binding!!.guestId.getLocationOnScreen(loc)
        var x = loc[0]
        var y = loc[1]
        x = x + binding!!.guestId.width / 5
        // For example, a field at screen y=500 with a height of 100 gives y=360, so the tag sits
        // above the field and its down arrow points at it.
        y = y - (binding!!.guestId.height + 40)

        HelpTag.displayHelp(activity, getString(R.string.GuestBeingRegistered), binding!!.screenLayout, Point(x, y),
            HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000) {
            binding!!.authenticationCode.getLocationOnScreen(loc)
            x = loc[0] + binding!!.authenticationCode.width / 4
            y = loc[1] - binding!!.authenticationCode.height

            HelpTag.displayHelp(activity, getString(R.string.EnterGuestAuthCode), binding!!.screenLayout, Point(x, y),
                HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000) {
                binding!!.authenticateButton.getLocationOnScreen(loc)
                x = loc[0] - 60
                y = loc[1] - binding!!.authenticateButton.height

                HelpTag.displayHelp(
                    activity,
                    getString(R.string.TapToAuthenticateGuest),
                    binding!!.screenLayout,
                    Point(x, y),
                    HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
                    2000
                ) {
                    binding!!.changeUser.getLocationOnScreen(loc)
                    x = loc[0] + binding!!.changeUser.width / 4
                    y = loc[1] - binding!!.changeUser.height

                    HelpTag.displayHelp(
                        activity,
                        getString(R.string.TapToChangeUser),
                        binding!!.screenLayout,
                        Point(x, y),
                        HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
                        2000
                    ) {
                        binding!!.cancelButton.getLocationOnScreen(loc)
                        x = loc[0] + binding!!.cancelButton.width / 3
                        y = loc[1] - binding!!.cancelButton.height

                        HelpTag.displayHelp(
                            activity,
                            getString(R.string.TapMainMenu),
                            binding!!.screenLayout,
                            Point(x, y),
                            HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER,
                            2000,
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Authenticate tapped
     * @param view view
     */
    @Suppress("UNUSED_PARAMETER")
    fun authenticate(view: View?) {
        VxTrace.issue(VxTrace.Type.ENTRY)

        vxNotificationView?.hideNotificationView()

        // An empty code only posts a prompt and returns, so nothing is saved and no request is
        // sent.
        if (TextUtils.isEmpty(binding!!.authenticationCode.text.toString())) {
            VxNotificationView.post(getString(R.string.EnterAuthenticationCode), "")
            return
        }

        // The code is persisted before the request is sent, so it stays saved even if
        // authentication then fails.
        Config.guestAuthCode = binding!!.authenticationCode.text.toString()
        Config.save(this)

        loadingIndicator?.show(getString(R.string.Authenticating))

        val request = VxRequest(GuestAuthentication())
        // The cast relies on requestObject being the GuestAuthentication instance that was passed
        // to the VxRequest constructor.
        val guestAuthentication = request.requestObject as GuestAuthentication
        guestAuthentication.guestId = Config.guestId
        guestAuthentication.authenticationCode = binding!!.authenticationCode.text.toString()
        request.requestResponseCallback = { _: VxRequest, vxResponse: VxResponse ->
            val vxFaultItem = vxResponse.vxFaultItem

            if (request.gatewayResponse != null) {
                Guest.clearAccess(this)
                Gateway.clearAccess(this)

                val handler = Handler(Looper.getMainLooper())
                // With a delay of 0, showConnect is queued on the main looper instead of being
                // called inside the callback.
                handler.postDelayed({ showConnect() }, 0)

                VxNotificationView.post(
                    getString(R.string.Error),
                    request.gatewayResponse!!["detail"]
                )
            } else if (vxFaultItem != null && vxFaultItem.faultType.isNotEmpty()) {
                refresh()
                VxNotificationView.post(getString(R.string.Error), vxFaultItem.faultString)
            } else {
                // Pending is cleared and authenticated is set, and both are saved before the guest
                // login screen is shown.
                Config.guestPending = false
                Config.guestAuthenticated = true
                Config.save(this)
                showGuestLogin()
            }
        }

        // The request is sent here; its outcome is handled only in the callback set above.
        request.issue()
        VxTrace.issue(VxTrace.Type.EXIT)
    }
}
