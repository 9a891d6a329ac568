/*
 * Shows the guest registration screen, where a guest enters an email address and, when the
 * session's logon options require it, a registration code. onMAMCreate inflates the binding and
 * then calls setup, which pre-fills the email from Config.guestId and wires the keyboard Done
 * action to register. register checks the input, stores the email in Config, sends a
 * GuestRegistration through VxRequest, and on a reply without fault text marks the guest as
 * pending in Config and calls showGuestAuthentication. helpTapped walks the user through the
 * fields with a chain of help tags, each shown when the one before it finishes.
 */
package com.prilavio.vpsxprint.session.login

import android.graphics.Point
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxInitialize
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.databinding.ActivityLoginGuestRegBinding
import com.prilavio.vpsxprint.requests.GuestRegistration
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.screens.views.HelpTag
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.prilavio.vpsxprint.screens.views.VxNotificationView

class LoginGuestRegActivity : LoginScreen() {
    /**
     * Assigned in onMAMCreate before setup runs; setup, helpTapped and register all read views
     * through it, so none of them may run earlier.
     */
    private lateinit var binding: ActivityLoginGuestRegBinding

    public override fun onMAMCreate(savedInstanceState: Bundle?) {
        VxTrace.issue(VxTrace.Type.ENTRY)
        super.onMAMCreate(savedInstanceState)
        binding = ActivityLoginGuestRegBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VxInitialize.initializeLayout(this)
        binding.loginHeader.setImage(R.drawable.group)

        // initialize the screen
        if (VxInterface.isDarkMode(this)) {
            // Only dark mode changes the background here; otherwise the layout's own background
            // stays.
            binding.screenLayout.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.darkTableBackground
                )
            )
        }
        // Must follow setContentView and the binding assignment, because setup reads the bound
        // views.
        this.setup()
        VxTrace.issue(VxTrace.Type.EXIT)
    }


    /////////////////////////////////////////////////////
    //
    // Setup the screen.
    //
    private fun setup() {

        VxTrace.issue(VxTrace.Type.ENTRY)
        // infoView is used only after the base setup has run; if it is still null, the title is
        // left unset.
        super.setup(binding.viewLayout)
        infoView?.title?.text = resources.getString(R.string.RegisterToPrint)
        // Pre-fills the email that an earlier register call saved, so a returning guest need not
        // retype it.
        binding.guestId.setText(Config.guestId)
        binding.guestId.requestFocus()
        val logonOptions = VxApplication.getUserSession().logonOptions
        // When the logon options are missing, the code field is treated as not required.
        if (logonOptions != null && logonOptions.guestRegistrationCode) {
            binding.registrationCode.visibility = View.VISIBLE
            // Pressing Done in the code field submits the form, since it is the last field.
            binding.registrationCode.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    register(null)
                    return@OnEditorActionListener true
                } else {
                     return@OnEditorActionListener false
                }
            })
        } else {
            binding.registrationCode.visibility = View.GONE
            // The code field is hidden here but still gets the same Done handler.
            binding.registrationCode.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                   register(null)
                    return@OnEditorActionListener true
                } else {
                    return@OnEditorActionListener false
                }
            })
            // With no code required, a saved email is submitted at once, so a returning guest goes
            // straight to registration without tapping; an empty field waits for input.
            if (!TextUtils.isEmpty(binding.guestId.text.toString())){
                register(null)
            }
        }
        VxTrace.issue(VxTrace.Type.EXIT)

    }


    /////////////////////////////////////////////////////
    //
    // Register helpTapped
    //
    override fun helpTapped(view: View) {
        super.helpTapped(view)
        // Handle the help display.

        val logonOptions = VxApplication.getUserSession().logonOptions

        // One two-element array is reused by every step of the chain to hold the x and y screen
        // position of the view being pointed at.
        val location = IntArray(2)
        binding.guestId.getLocationOnScreen(location)
        var x = location[0]
        var y = location[1]
        // Each tag is placed a quarter of the way across the field and one field height above its
        // top, with the arrow pointing down at it; for example, a field at (40, 600) that is 400
        // wide and 50 high gives (140, 550).
        x += binding.guestId.width / 4
        y -= binding.guestId.height
        // Each displayHelp call gets the next tag as its last argument, so the tags appear in
        // turn: email, then the code field if it is required, then the register button, then the
        // cancel button. The same 2000 is passed to every tag.
        HelpTag.displayHelp(activity, getString(R.string.EnterGuestEmail), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, {
            if (logonOptions != null && logonOptions.guestRegistrationCode) {
                binding.registrationCode.getLocationOnScreen(location)
                x = location[0]
                x += binding.registrationCode.width / 4
                y = location[1]
                y -= binding.registrationCode.height
                HelpTag.displayHelp(activity, getString(R.string.EnterGuestRegCode), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, {
                    binding.registerButton.getLocationOnScreen(location)
                    x = location[0]
                    y = location[1]
                    y -= binding.registerButton.height
                    HelpTag.displayHelp(activity, getString(R.string.TapToRegisterGuest), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, {
                        binding.cancelButton.getLocationOnScreen(location)
                        x = location[0]
                        x += binding.cancelButton.width / 3
                        y = location[1]
                        y -= binding.cancelButton.height
                        // Passing null ends the chain.
                        HelpTag.displayHelp(activity, getString(R.string.TapSkipGuestReg), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, null)
                    })
                })
            } else {
                // Without a code field, the chain goes from the email tag straight to the register
                // button, and the cancel button's tag uses a different text.
                binding.registerButton.getLocationOnScreen(location)
                x = location[0]
                y = location[1]
                y -= binding.registerButton.height
                HelpTag.displayHelp(activity, getString(R.string.TapToRegisterGuest), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, {
                    binding.cancelButton.getLocationOnScreen(location)
                    x = location[0]
                    x += binding.cancelButton.width / 3
                    y = location[1]
                    y -= binding.cancelButton.height
                    HelpTag.displayHelp(activity, getString(R.string.TapMainMenu), binding.screenLayout, Point(x, y), HelpTag.ArrowDirection.ARROW_DOWN_FLOAT_CENTER, 2000, null)
                })
            }
        })
    }

    /**  Registers guest user with web service.
     */
    fun register(view: View?) {
        VxTrace.issue(VxTrace.Type.ENTRY)
        // Clears any earlier message so that only this attempt's result shows.
        vxNotificationView?.hideNotificationView()

        val email = binding.guestId.text.toString()
        // An empty field, or text the Android email pattern rejects such as one with no @, stops
        // here before anything is saved or sent.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            VxNotificationView.post(getString(R.string.InvalidEmailAddress), "")
            return
        }
        // The email is saved before the request is made, so setup pre-fills it next time even if
        // registration fails.
        Config.guestId = email
        Config.save(this)

        loadingIndicator?.show(resources.getString(R.string.Registering))

        val vxRequest = VxRequest(GuestRegistration())
        // requestObject is the GuestRegistration passed in on the line above, so this cast holds.
        val guestRegistration = vxRequest.requestObject as GuestRegistration
        guestRegistration.guestId = binding.guestId.text.toString()
        val logonOptions = VxApplication.getUserSession().logonOptions
        // The code is checked and sent only when the logon options require it; otherwise code is
        // left unset.
        if (logonOptions != null && logonOptions.guestRegistrationCode) {
            if (TextUtils.isEmpty(binding.registrationCode.text.toString())) {
                VxNotificationView.post(getString(R.string.EnterRegistrationCode), "")
                return
            }
            guestRegistration.code = binding.registrationCode.text.toString()
        }

        vxRequest.requestResponseCallback = callback@{ vxRequest, vxResponse ->
            if (vxRequest.vxHttp.xmlParser.vxFaultItem != null) {
                val faultString: String = vxRequest.vxHttp.xmlParser.vxFaultItem.faultString
                if (faultString.length > 0) {
                    VxNotificationView.post(
                        getString(R.string.Error),
                        vxRequest.vxHttp.xmlParser.vxFaultItem.faultString
                    )
                    loadingIndicator?.hide()
                    return@callback
                }
            }
            // Marks a guest login as started but not yet confirmed, and saves this before moving
            // on to the authentication step.
            Config.guestLogin = true
            Config.guestPending = true
            Config.guestAuthenticated = false
            Config.save(this@LoginGuestRegActivity)
            loadingIndicator?.hide()
            showGuestAuthentication()
            VxNotificationView.postInfo(getString(R.string.CheckEmailForAuthCode), "")
        }
        // Sends the request once the callback is in place.
        vxRequest.issue()
        VxTrace.issue(VxTrace.Type.EXIT)
    }
}
