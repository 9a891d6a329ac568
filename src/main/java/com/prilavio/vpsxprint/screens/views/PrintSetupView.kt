/*
 * Keeps two optional bindings for the same block and routes every setter through parts(), which
 * gathers the same eight views from whichever bindings are set. Callers assign header and
 * headerR4, call setLayoutVisibility to show the one for the current display version, then use the
 * setters. The setters update both variants, so switching versions keeps the state.
 */
package com.prilavio.vpsxprint.screens.views

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.databinding.PrintSetupViewBinding
import com.prilavio.vpsxprint.databinding.PrintSetupViewR4Binding
import com.prilavio.vpsxprint.session.UserSession

/**
 * The printer, print options and copies block of the print screen. Both layout variants are kept
 * in step; setLayoutVisibility shows the one of the current display version.
 */
class PrintSetupView {
    var header: PrintSetupViewBinding? = null
    var headerR4: PrintSetupViewR4Binding? = null

    /**
     * The two binding classes are separate types with matching field names, so this gathers the
     * needed views into one shape that every setter can use.
     */
    private class Parts(
        val printerLayout: LinearLayout, val selectedPrinter: TextView, val statusImage: ImageView,
        val optionsLayout: LinearLayout, val optionsSelected: TextView, val copies: TextView,
        val decrement: View, val increment: View
    )

    /**
     * Rebuilt on every call. A null binding contributes nothing, so the setters do nothing until a
     * binding is assigned.
     */
    private fun parts(): List<Parts> = listOfNotNull(
        header?.let { Parts(it.printerLayout, it.selectedPrinter, it.printerStatusImage, it.printOptionsLayout,
            it.printOptionsSelected, it.copies, it.decrementCopyCountButton, it.incrementCopyCountButton) },
        headerR4?.let { Parts(it.printerLayout, it.selectedPrinter, it.printerStatusImage, it.printOptionsLayout,
            it.printOptionsSelected, it.copies, it.decrementCopyCountButton, it.incrementCopyCountButton) })

    fun setLayoutVisibility() {
        val release5 = UserSession.getDisplayVersion() == UserSession.DisplayVersion.RELEASE_5
        // RELEASE_5 shows header; any other version shows headerR4.
        header?.root?.visibility = if (release5) View.VISIBLE else View.GONE
        headerR4?.root?.visibility = if (release5) View.GONE else View.VISIBLE
    }

    fun setSelectedPrinter(name: String) = parts().forEach { it.selectedPrinter.text = name }

    /** Shows the printer's status image tinted with its status colour; (0, 0) clears it. */
    fun setPrintIcon(color: Int, imageRes: Int) = parts().forEach {
        if (imageRes == 0) {
            it.statusImage.setImageDrawable(null)
        } else {
            it.statusImage.setImageResource(imageRes)
            // For example, (0, 0) empties the image, and a non-zero image with colour 0 gets no
            // new tint.
            if (color != 0) it.statusImage.setColorFilter(color)
        }
    }

    fun setPrinterLayoutLongClick(listener: View.OnLongClickListener) =
        parts().forEach { it.printerLayout.setOnLongClickListener(listener) }

    /**
     * GONE also takes the block out of the layout, so the views below it move up.
     */
    fun hidePrintOptions() = parts().forEach { it.optionsLayout.visibility = View.GONE }

    fun hidePrintStatus() = parts().forEach { it.statusImage.visibility = View.GONE }

    fun setCopyCount(count: String) = parts().forEach { it.copies.text = count }

    fun setPrintOptionsSelected(text: String) = parts().forEach { it.optionsSelected.text = text }

    /**
     * Gives the printer row the error shape as its background. removePrinterErrorLayout sets the
     * background to none.
     */
    fun addPrinterErrorLayout() = parts().forEach { it.printerLayout.setBackgroundResource(R.drawable.shape_printer_error) }

    fun removePrinterErrorLayout() = parts().forEach { it.printerLayout.background = null }

    fun setPrinterLayoutClickable(clickable: Boolean) = parts().forEach { it.printerLayout.isClickable = clickable }

    fun setPrintOptionsLayoutClickable(clickable: Boolean) = parts().forEach { it.optionsLayout.isClickable = clickable }

    /**
     * Callers enable or disable these two buttons to keep the copy count within its limits.
     */
    fun setDecrementCopyCountButton(enabled: Boolean) = parts().forEach { it.decrement.isEnabled = enabled }

    fun setIncrementCopyCountButton(enabled: Boolean) = parts().forEach { it.increment.isEnabled = enabled }
}
