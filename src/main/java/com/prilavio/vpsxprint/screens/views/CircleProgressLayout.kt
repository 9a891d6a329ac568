/*
 * Inflates a ring-shaped progress view, a text label, a rounded background and a button into this
 * layout, and lets callers drive them through small setters that forward to those children.
 * Callers use show and hide to toggle visibility, set the progress and label while work runs, and
 * call reset to restore the starting state before reuse. The light colours are chosen once, at
 * construction, from VxInterface.isDarkMode.
 */
package com.prilavio.vpsxprint.screens.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.prilavio.vpsxprint.R
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout

class CircleProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MAMRelativeLayout(context, attrs, defStyleAttr) {

    private val progressView: CircleProgressView
    private val progressText: TextView
    private val layoutShape: RelativeLayout
    private val cancelButton: MaterialButton

    init {
        // attachToRoot is true, so the inflated children become children of this layout, and the
        // requireViewById calls below find them here; a missing id throws.
        LayoutInflater.from(context).inflate(R.layout.circle_progress_layout, this, true)

        progressView = requireViewById(R.id.circleProgressView)
        progressText = requireViewById(R.id.circleProgressText)
        layoutShape = requireViewById(R.id.layoutShape)
        cancelButton = requireViewById(R.id.cancelButton)

        // This is checked only once, so a mode change after construction does not restyle the
        // view.
        if (!VxInterface.isDarkMode(context)) {

            // Apply white background state
            applyLightModeStyle()
        }
    }

    fun reset() {
        // Both calls are needed: setProgressValue only redraws the arc, while resetProgress also
        // clears the checkmark and restores the arc colour.
        setProgressValue(0f)
        progressView.resetProgress()

        // The button is re-enabled, restored to the Cancel label and made red again, whatever was
        // set on it earlier.
        cancelButton.isEnabled = true
        setButtonText(context.getString(R.string.Cancel))
        setButtonColor(ContextCompat.getColor(context, R.color.red))
    }

    fun setProgressText(text: String) {
        progressText.text = text
    }

    fun setProgressValue(value: Float) {
        // The value goes through without countUp, so it jumps without animation, and
        // CircleProgressView clamps it to the range 0 to 1.
        progressView.setProgress(value)
    }

    fun setButtonText(text: String) {
        cancelButton.text = text
    }

    fun setButtonColor(color: Int) {
        cancelButton.setBackgroundColor(color)
    }

    fun setOnCancelListener(listener: () -> Unit) {
        // This replaces any earlier click listener on the button.
        cancelButton.setOnClickListener { listener.invoke() }
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    private fun applyLightModeStyle() {
        // mutate keeps the white colour from changing other uses of the same drawable; if it is
        // not a GradientDrawable, the cast gives null and the background is cleared.
        val whiteDrawable = ContextCompat.getDrawable(context, R.drawable.shape_rounded_corners_background)?.mutate() as? GradientDrawable
        whiteDrawable?.setColor(ContextCompat.getColor(context, R.color.white))
        layoutShape.background = whiteDrawable

        // Set text color to black
        progressText.setTextColor(ContextCompat.getColor(context, R.color.black))
    }

}
