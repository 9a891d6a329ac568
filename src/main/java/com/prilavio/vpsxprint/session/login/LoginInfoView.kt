/*
 * Panel on the login screens with a title and a message line. onFinishInflate finds the two text
 * views and picks colours for light or dark mode. setup, called with the owning screen, sizes the
 * panel to the screen width and shows it only when the session's login routing names a document to
 * print, putting that document's name in the message.
 */
package com.prilavio.vpsxprint.session.login

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.VxFormat
import com.prilavio.vpsxprint.VxTrace
import com.prilavio.vpsxprint.screens.views.VxInterface
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout

class LoginInfoView : MAMRelativeLayout {

    /**
     * Public so that screens can set the title text, as the guest registration screen does.
     */
    var title: TextView? = null
    var message:  TextView? = null

    constructor(context: Context) : super(context) {
        Log.d("--dbg--", "LoginInfo - init.")
        inflate(context, R.layout.login_info_view, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Log.d("--dbg--", "LoginInfo - init.")
        inflate(context, R.layout.login_info_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        title = findViewById(R.id.login_info_view_label)
        message = findViewById(R.id.login_info_view_detail)
        // White text is the default; light mode switches to the light background drawable and
        // black text.
        message?.setTextColor(Color.WHITE)
        if (!VxInterface.isDarkMode(VxApplication.getContext())) {
            val layout = findViewById<RelativeLayout>(R.id.login_info_view_body)
            layout!!.background = ContextCompat.getDrawable(VxApplication.getContext(), R.drawable.shape_session_info_view_light)
            message?.setTextColor(Color.BLACK)
        }
    }


    /////////////////////////////////////////////////////
    //
    // Setup the info view.
    //
    fun setup(activity: LoginScreen) {

        VxTrace.issue(VxTrace.Type.ENTRY)
        val userSession = VxApplication.getUserSession()
        val loginRouting = userSession.loginRouting

        // Needs layout params already assigned, as when the view sits inside a parent layout.
        val layoutParams = layoutParams
        layoutParams.width = VxFormat.convertDpToPixels(activity, 500).toInt()
        val displayMetrics = activity.resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        // The width is capped at 500 dp; a narrower screen gets its own width in dp minus 20. For
        // example, 1080 px at density 2.625 is about 411 dp, which gives 391 dp.
        if (dpWidth > 500.0f) {
            layoutParams.width = VxFormat.convertDpToPixels(activity, 500).toInt()
        } else {
            layoutParams.width = VxFormat.convertDpToPixels(activity, (dpWidth.toInt() - 20)).toInt()
        }
        setLayoutParams(layoutParams)

        // Hidden by default, so the panel takes no space unless there is a document name to show.
        this.visibility = View.GONE
        if (loginRouting != null && loginRouting.printDocument != null) {
            this.visibility = View.VISIBLE
            this.message?.text = loginRouting.printDocument!!.name
         }

        VxTrace.issue(VxTrace.Type.EXIT)
    }
}
