/*
 * Custom header view that inflates the login header layout into itself and shows an image, tinted
 * white, that the screen chooses through setImage.
 */
package com.prilavio.vpsxprint.session.login

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.prilavio.vpsxprint.R
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout

class LoginHeader : MAMRelativeLayout {
    private var layout: RelativeLayout? = null
    private var imageView: ImageView? = null

    constructor(context: Context) : super(context) {
        Log.d("--dbg--", "LoginHeader - init.")
        // Both constructors inflate the same layout, whether the header is built in code or from
        // XML.
        inflate(context, R.layout.login_header, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Log.d("--dbg--", "LoginHeader - init.")
        inflate(context, R.layout.login_header, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The child views are looked up here, after inflation. If onFinishInflate never runs, as
        // for a header built in code, imageView stays null and setImage does nothing.
        layout = findViewById(R.id.login_header_layout)
        imageView = findViewById(R.id.login_header_imageView)
    }

    fun setImage(resourceId: Int) {
        imageView?.setImageResource(resourceId)
        // Every image is tinted white, whatever colours the drawable has.
        imageView?.setColorFilter(ContextCompat.getColor(context, R.color.white))
    }
}
