// Stand-in for the unavailable Tooltip library (com.fenchtose:tooltip): only the members this app calls.
package com.fenchtose.tooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * A tooltip: the content view placed above its anchor (below it when autoAdjust finds no room
 * above), kept inside the root it is shown in, with a tip pointing at the anchor. It covers the
 * root, and a tap anywhere dismisses it.
 */
class Tooltip private constructor(context: Context, builder: Builder) : ViewGroup(context) {

    /** The tip's triangle: width and height in pixels, colour, and the rounding of its corners. */
    class Tip @JvmOverloads constructor(val width: Int, val height: Int, val color: Int, val radius: Int = 0)

    class Builder(private val context: Context) {
        internal var anchor: View? = null
        internal var content: View? = null
        internal var root: ViewGroup? = null
        internal var tip: Tip? = null
        internal var autoAdjust = true
        internal var animation: TooltipAnimation? = null

        fun anchor(view: View) = apply { anchor = view }
        fun content(view: View) = apply { content = view }
        fun into(root: ViewGroup) = apply { this.root = root }
        fun withTip(tip: Tip) = apply { this.tip = tip }
        fun autoAdjust(adjust: Boolean) = apply { autoAdjust = adjust }
        fun animate(animation: TooltipAnimation) = apply { this.animation = animation }

        /** Adds the tooltip over the whole root. Anchor, content and root must be set. */
        fun show(): Tooltip = Tooltip(context, this).also {
            root!!.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    private val anchor = builder.anchor!!
    private val content = builder.content!!
    private val root = builder.root!!
    private val tip = builder.tip
    private val autoAdjust = builder.autoAdjust
    private val tooltipAnimation = builder.animation
    private val tipPath = Path()
    private val tipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        tip?.let {
            color = it.color
            pathEffect = CornerPathEffect(it.radius.toFloat())
        }
    }
    /** Where the tip touches the anchor, in the content's coordinates (the animations' centre). */
    private var tipX = 0f
    private var tipY = 0f
    private var appeared = false
    private var dismissed = false

    init {
        setWillNotDraw(false)
        addView(content)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The root's laid-out size, so that covering it doesn't make a wrap_content root grow.
        val width = if (root.width > 0) root.width else MeasureSpec.getSize(widthMeasureSpec)
        val height = if (root.height > 0) root.height else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val own = IntArray(2).also { getLocationInWindow(it) }
        val at = IntArray(2).also { anchor.getLocationInWindow(it) }
        val anchorX = at[0] - own[0]
        val anchorY = at[1] - own[1]
        val contentWidth = content.measuredWidth
        val contentHeight = content.measuredHeight
        val tipHeight = (tip?.height ?: 0).coerceAtLeast(0)
        val centerX = anchorX + anchor.width / 2
        var left = centerX - contentWidth / 2
        var top = anchorY - tipHeight - contentHeight
        var above = true
        if (autoAdjust) {
            left = left.coerceIn(0, (r - l - contentWidth).coerceAtLeast(0))
            if (top < 0) {
                above = false
                top = anchorY + anchor.height + tipHeight
            }
        }
        content.layout(left, top, left + contentWidth, top + contentHeight)

        val base = if (above) top + contentHeight else top
        tipX = (centerX - left).toFloat()
        tipY = (base - top).toFloat()
        tipPath.reset()
        if (tip != null && tipHeight > 0) {
            val point = if (above) base + tipHeight else base - tipHeight
            tipPath.moveTo(centerX - tip.width / 2f, base.toFloat())
            tipPath.lineTo(centerX + tip.width / 2f, base.toFloat())
            tipPath.lineTo(centerX.toFloat(), point.toFloat())
            tipPath.close()
        }
        if (!appeared) {
            appeared = true
            post { tooltipAnimation?.play(content, tipX, tipY, true) {} }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawPath(tipPath, tipPaint)
        super.dispatchDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) dismiss()
        return true
    }

    /** Animates the content out, then removes the tooltip from its root. */
    fun dismiss() {
        if (dismissed) return
        dismissed = true
        val remove = { root.removeView(this) }
        tooltipAnimation?.play(content, tipX, tipY, false, remove) ?: remove()
    }
}
