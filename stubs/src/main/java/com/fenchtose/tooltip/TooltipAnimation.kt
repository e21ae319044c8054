// Stand-in for the unavailable Tooltip library (com.fenchtose:tooltip): only the members this app calls.
package com.fenchtose.tooltip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewAnimationUtils
import kotlin.math.hypot

/**
 * How a tooltip's content appears and goes: type is one of the constants below, duration in
 * milliseconds. With hideContentWhenAnimating the content shows only once it has appeared.
 */
class TooltipAnimation @JvmOverloads constructor(
    val type: Int,
    val duration: Int,
    val hideContentWhenAnimating: Boolean = false
) {
    /** Animates content in (show) or out, from or to the point (pivotX, pivotY) in it, then calls end. */
    internal fun play(content: View, pivotX: Float, pivotY: Float, show: Boolean, end: () -> Unit) {
        val from = if (show) 0f else 1f
        val to = 1f - from
        val hidden = show && hideContentWhenAnimating
        if (hidden) content.alpha = 0f
        val finish = {
            if (hidden) content.alpha = 1f
            end()
        }
        when (type) {
            FADE, SCALE, SCALE_AND_FADE -> {
                content.pivotX = pivotX
                content.pivotY = pivotY
                val animator = content.animate().setDuration(duration.toLong()).withEndAction(finish)
                if (type != SCALE && !hidden) {
                    content.alpha = from
                    animator.alpha(to)
                }
                if (type != FADE) {
                    content.scaleX = from
                    content.scaleY = from
                    animator.scaleX(to).scaleY(to)
                }
                animator.start()
            }
            REVEAL -> {
                val radius = hypot(content.width.toFloat(), content.height.toFloat())
                ViewAnimationUtils.createCircularReveal(content, pivotX.toInt(), pivotY.toInt(), radius * from, radius * to).apply {
                    duration = this@TooltipAnimation.duration.toLong()
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) = finish()
                    })
                    start()
                }
            }
            else -> finish()
        }
    }

    companion object {
        const val NONE = 0
        const val FADE = 1
        const val SCALE = 2
        const val SCALE_AND_FADE = 3
        const val REVEAL = 4
    }
}
