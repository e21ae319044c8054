// Stand-in for the unavailable ReadMoreOption library (com.devs:readmoreoption): only the members this app calls.
package com.devs.readmoreoption

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Shortens a text view's text to a number of lines or characters and ends it with a clickable
 * "more" label that shows the whole text, which then ends with a "less" label.
 */
class ReadMoreOption private constructor(private val options: Builder) {

    class Builder(internal val context: Context) {
        internal var length = 100
        internal var type = TYPE_CHARACTER
        internal var moreLabel = "read more"
        internal var lessLabel = "read less"
        internal var moreColorRes = 0
        internal var lessColorRes = 0
        internal var underline = false
        internal var animate = false

        /** length is a count of lines (TYPE_LINE) or of characters (TYPE_CHARACTER). */
        fun textLength(length: Int, type: Int) = apply { this.length = length; this.type = type }
        fun moreLabel(label: String) = apply { moreLabel = label }
        fun lessLabel(label: String) = apply { lessLabel = label }
        /** A colour resource id. */
        fun moreLabelColor(colorRes: Int) = apply { moreColorRes = colorRes }
        /** A colour resource id. */
        fun lessLabelColor(colorRes: Int) = apply { lessColorRes = colorRes }
        fun labelUnderLine(underline: Boolean) = apply { this.underline = underline }
        /** Animates the text view's parent when the text grows or shrinks. */
        fun expandAnimation(animate: Boolean) = apply { this.animate = animate }
        fun build() = ReadMoreOption(this)
    }

    fun addReadMoreTo(textView: TextView, text: CharSequence) {
        textView.text = text
        if (options.type == TYPE_CHARACTER) {
            if (text.length > options.length) collapse(textView, text, options.length)
            return
        }
        // Lines are known only once the text view is laid out.
        textView.post {
            val layout = textView.layout ?: return@post
            if (textView.lineCount > options.length) collapse(textView, text, layout.getLineEnd(options.length - 1))
        }
    }

    /** Shows text up to end, making room there for the ellipsis and the more label. */
    private fun collapse(textView: TextView, text: CharSequence, end: Int) {
        val cut = (end - options.moreLabel.length - ELLIPSIS.length).coerceIn(0, text.length)
        val shown = SpannableStringBuilder(text, 0, cut).append(ELLIPSIS)
        show(textView, shown, options.moreLabel, options.moreColorRes) { expand(textView, text, end) }
    }

    private fun expand(textView: TextView, text: CharSequence, end: Int) =
        show(textView, SpannableStringBuilder(text).append(" "), options.lessLabel, options.lessColorRes) {
            collapse(textView, text, end)
        }

    private fun show(textView: TextView, body: SpannableStringBuilder, label: String, colorRes: Int, action: () -> Unit) {
        if (options.animate) (textView.parent as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
        val color = if (colorRes != 0) ContextCompat.getColor(options.context, colorRes)
            else textView.linkTextColors?.defaultColor ?: textView.currentTextColor
        val start = body.length
        body.append(label)
        body.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action()
            override fun updateDrawState(paint: TextPaint) {
                paint.color = color
                paint.isUnderlineText = options.underline
            }
        }, start, body.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.setText(body, TextView.BufferType.SPANNABLE)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        const val TYPE_LINE = 1
        const val TYPE_CHARACTER = 2
        private const val ELLIPSIS = "... "
    }
}
