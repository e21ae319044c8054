// Stand-in for the unavailable AVLoadingIndicatorView library (com.wang.avi:library): only the members this app calls.
package com.wang.avi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A loading indicator: an arc in the theme's accent colour that turns while the view is shown.
 * It is shown and hidden through its visibility, hide() and smoothToHide().
 */
class AVLoadingIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * The colour is always the theme accent and the shape always one turning arc. attrs go only to
     * View, whereas the library reads its own attributes for an indicator name and colour and
     * draws many indicator styles.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent)).run {
            getColor(0, Color.GRAY).also { recycle() }
        }
    }
    private val arc = RectF()
    private var startAngle = 0f

    /** Hides at once. */
    fun hide() {
        visibility = GONE
    }

    /** Fades out, then hides. Showing the view again during the fade keeps it shown. */
    fun smoothToHide() {
        if (visibility != VISIBLE) return
        animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            super.setVisibility(GONE)
            alpha = 1f
        }
    }

    override fun setVisibility(visibility: Int) {
        // A pending fade-out must not hide the view after it was shown again.
        animate().cancel()
        alpha = 1f
        super.setVisibility(visibility)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f) return
        paint.strokeWidth = size / 10f
        val inset = paint.strokeWidth / 2f
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        arc.set(left + inset, top + inset, left + size - inset, top + size - inset)
        canvas.drawArc(arc, startAngle, SWEEP, false, paint)
        startAngle = (startAngle + STEP) % 360f
        if (isShown) postInvalidateOnAnimation()
    }

    private companion object {
        const val FADE_MS = 200L
        const val SWEEP = 270f
        const val STEP = 8f
    }
}
