/*
 * Draws a progress ring: a full grey circle with a coloured arc over it that starts at the top and
 * runs clockwise in proportion to a progress value from 0 to 1, with a whole-number percentage in
 * the centre. The first time progress reaches 1, the arc colour animates to the success colour and
 * a checkmark fades in where the text was. currentProgress, checkmarkShown and checkmarkAlpha are
 * written by the setters and animators and read by onDraw. After completion, only resetProgress
 * without animation brings back the percentage text and the normal arc colour.
 */
package com.prilavio.vpsxprint.screens.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.prilavio.vpsxprint.R

class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val progressPaint: Paint
    private val backgroundPaint: Paint
    private val textPaint: Paint
    private val progressRect = RectF()

    private var currentProgress = 0f
    /**
     * This one value sets the stroke width, the text size and how far the ring is inset from the
     * view edge.
     */
    private val strokeSize = 40f
    /**
     * Once set by updateProgress, this stays set until resetProgress is called with animate false.
     */
    private var checkmarkShown = false
    /** The checkmark's alpha, 0 to 255, raised by the fade-in and applied in onDraw. */
    private var checkmarkAlpha = 255

    init {
        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = strokeSize
            color = ContextCompat.getColor(context, R.color.progress)
        }

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeSize
            color = ContextCompat.getColor(context, android.R.color.darker_gray)
        }

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = strokeSize
            textAlign = Paint.Align.CENTER
        }

        context.theme.obtainStyledAttributes(
            attrs, R.styleable.CircleProgressView, 0, 0
        ).apply {
            try {
                // The textColor attribute defaults to light grey, but outside dark mode the next
                // lines replace it with black whatever the attribute says.
                textPaint.color = getColor(
                    R.styleable.CircleProgressView_textColor,
                    Color.LTGRAY
                )
                // check for dark mode
                if (!VxInterface.isDarkMode(context)) {
                    textPaint.color = ContextCompat.getColor(context, R.color.black)
                }
            } finally {
                // recycle sits in finally, so the TypedArray is released even if reading a colour
                // throws.
                recycle()
            }
        }
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }

    fun setProgress(progress: Float, countUp: Boolean = false, animationDurationMs: Long = 300) {
        // Out-of-range input is clamped, so 1.4 becomes 1 and -0.2 becomes 0; with countUp, the
        // arc animates from its current value instead of jumping.
        val clamped = progress.coerceIn(0f, 1f)
        if (countUp) {
            animateProgress(clamped, animationDurationMs)
        } else {
            updateProgress(clamped)
        }
    }

    fun resetProgress(animate: Boolean = false) {
        if (animate) {
            // The animated path only moves the arc back to 0; it leaves checkmarkShown and the arc
            // colour as they are.
            animateProgress(0f, 300)
        } else {
            currentProgress = 0f
            checkmarkShown = false
            progressPaint.color = ContextCompat.getColor(context, R.color.progress)
            invalidate()
        }
    }

    private fun animateProgress(to: Float, duration: Long) {
        // The animation starts from currentProgress, so it carries on from wherever the arc is
        // drawn now.
        val animator = ValueAnimator.ofFloat(currentProgress, to)
        animator.duration = duration
        animator.addUpdateListener { updateProgress(it.animatedValue as Float) }
        animator.start()
    }

    private fun updateProgress(value: Float) {
        currentProgress = value

        // The flag means the success colour and checkmark start once, on the first value at or
        // above 1, such as the last frame of an animation from 0.5 to 1.
        if (value >= 1f && !checkmarkShown) {
            checkmarkShown = true
            animateToSuccessColor()
            fadeInCheckmark()
        }

        invalidate()
    }

    private fun animateToSuccessColor() {
        val startColor = ContextCompat.getColor(context, R.color.progress)
        val endColor = ContextCompat.getColor(context, R.color.progress_success)
        // ofArgb blends the colour channels over 500 ms and redraws on each frame.
        ValueAnimator.ofArgb(startColor, endColor).apply {
            duration = 500
            addUpdateListener {
                progressPaint.color = it.animatedValue as Int
                invalidate()
            }
            start()
        }
    }

    private fun fadeInCheckmark() {
        val drawable = ContextCompat.getDrawable(context, R.drawable.basic_checkmark_white)
        drawable?.setTint(ContextCompat.getColor(context, R.color.progress_success))

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500
            addUpdateListener {
                // An animated value of 0.5 gives alpha 127; onDraw takes checkmarkAlpha from this
                // field, because it loads its own drawable on every draw.
                val alpha = (it.animatedValue as Float * 255).toInt()
                drawable?.alpha = alpha
                checkmarkAlpha = alpha
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f
        // For a 300 by 200 view, cx is 150, cy is 100 and radius is 100 - 40 = 60. Half the
        // stroke, 20, lies outside the rectangle, which leaves a 20 pixel margin on the shorter
        // side.
        val radius = (width.coerceAtMost(height) / 2f) - strokeSize

        progressRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(progressRect, 0f, 360f, false, backgroundPaint)
        // -90 degrees is the top of the circle, and the sweep is clockwise, so progress 0.25 draws
        // 90 degrees.
        canvas.drawArc(progressRect, -90f, currentProgress * 360, false, progressPaint)

        if (checkmarkShown) {
            val checkmark = ContextCompat.getDrawable(context, R.drawable.basic_checkmark_white)
            checkmark?.setTint(ContextCompat.getColor(context, R.color.progress_success))
            checkmark?.alpha = checkmarkAlpha
            // The checkmark is a square with sides of one radius, centred on the ring; with radius
            // 60 it is 60 by 60.
            checkmark?.setBounds(
                (cx - radius / 2).toInt(),
                (cy - radius / 2).toInt(),
                (cx + radius / 2).toInt(),
                (cy + radius / 2).toInt()
            )
            checkmark?.draw(canvas)
        } else {
            // toInt truncates, so 0.999 shows as 99%, and only exactly 1 shows 100%.
            val percent = (currentProgress * 100).toInt()
            canvas.drawText(
                "$percent%",
                cx,
                cy + (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent(),
                textPaint
            )
        }
    }
}
