/*
 * Holds two optional bindings that the caller assigns, and applies each setter to whichever are
 * non-null. Text, colour and click handling therefore match whichever variant setLayoutVisibility
 * leaves visible.
 */
package com.prilavio.vpsxprint.screens.views

import android.view.View
import android.widget.TextView
import com.prilavio.vpsxprint.databinding.PrintDocInfoHeaderBinding
import com.prilavio.vpsxprint.databinding.PrintDocInfoHeaderR4Binding
import com.prilavio.vpsxprint.session.UserSession

/**
 * The document name and size at the top of the print screen. Both layout variants are kept in
 * step; setLayoutVisibility shows the one of the current display version.
 */
class PrintDocInfoHeader {
    var header: PrintDocInfoHeaderBinding? = null
    var headerR4: PrintDocInfoHeaderR4Binding? = null

    /**
     * Built on every call, so bindings assigned after construction are picked up and a null
     * binding is skipped.
     */
    private fun names(): List<TextView> = listOfNotNull(header?.documentName, headerR4?.documentName)
    private fun roots(): List<View> = listOfNotNull(header?.root, headerR4?.root)

    fun setLayoutVisibility() {
        val release5 = UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5
        // RELEASE_5 shows header and hides headerR4; every other display version does the
        // opposite. The version is read on each call, so call this again after it changes.
        header?.root?.visibility = if (release5) View.VISIBLE else View.GONE
        headerR4?.root?.visibility = if (release5) View.GONE else View.VISIBLE
    }

    fun setDocumentName(name: String) = names().forEach { it.text = name }

    fun setDocumentSize(size: String) {
        header?.documentSize?.text = size
        headerR4?.documentSize?.text = size
    }

    fun setDocumentNameColor(color: Int) = names().forEach { it.setTextColor(color) }

    fun setDocumentLayoutClick(listener: View.OnClickListener) = roots().forEach { it.setOnClickListener(listener) }

    fun setDocumentLayoutClickable(clickable: Boolean) = roots().forEach { it.isClickable = clickable }
}
