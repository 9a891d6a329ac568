/*
 * Fills the whole view with a linear gradient that fades from startColor to transparent, either
 * horizontally at mid-height or diagonally from the top-left corner toward the point at 60% of the
 * width and 80% of the height. The colour and direction come from XML attributes or the two
 * setters. Because the gradient end points depend on width and height, the shader is rebuilt in
 * onSizeChanged as well as on each setting change.
 */
package com.prilavio.vpsxprint.screens.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.prilavio.vpsxprint.R

/**
 * Draws a gradient from the start color fading out to transparent, used as a background item
 */
class GradientAlphaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shader: Shader? = null
    private var startColor: Int = Color.RED
    private var angleGradient: Boolean = false

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientAlphaView)
            startColor = typedArray.getColor(R.styleable.GradientAlphaView_startColor, Color.RED)
            angleGradient = typedArray.getBoolean(R.styleable.GradientAlphaView_angleGradient, false)
            typedArray.recycle()
        }
        // During construction width and height are still 0, so this first shader has zero length
        // until onSizeChanged rebuilds it.
        updateShader()
    }

    private fun updateShader() {
        shader = if (angleGradient) {
            // CLAMP keeps the end colours beyond the gradient line, so the area past 60% width and
            // 80% height stays fully transparent.
            LinearGradient(
                0f, 0f, width * 0.6f, height * 0.8f, // Adjust angle line
                startColor, Color.TRANSPARENT, // Fade out at the end
                Shader.TileMode.CLAMP
            )
        } else {
            LinearGradient(
                0f, height / 2f, width.toFloat(), height / 2f, // Horizontal fade
                startColor, Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
        }
        paint.shader = shader
    }

    fun setStartColor(color: Int) {
        startColor = color
        // Changing either setting rebuilds the shader with the current size and then redraws.
        updateShader()
        invalidate()
    }

    fun setAngleGradient(enable: Boolean) {
        angleGradient = enable
        updateShader()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The rectangle is drawn only once a shader exists, and it covers the full view bounds.
        shader?.let {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }
}
