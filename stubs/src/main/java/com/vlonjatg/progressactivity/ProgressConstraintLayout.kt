// Stand-in for the unavailable ProgressActivity library (com.vlonjatg:progress-activity): only the members this app calls.
package com.vlonjatg.progressactivity

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A ConstraintLayout whose own children are its content. showEmpty hides them and shows an icon,
 * a title and a description in their place; showContent brings them back as they were.
 */
class ProgressConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    /** Each content child hidden by the empty state, with the visibility it had before. */
    private val hiddenContent = LinkedHashMap<View, Int>()
    private var emptyView: View? = null

    fun showContent() {
        emptyView?.let { removeView(it) }
        emptyView = null
        for ((child, visibility) in hiddenContent) child.visibility = visibility
        hiddenContent.clear()
    }

    fun showEmpty(icon: Int, title: String, description: String) {
        if (emptyView == null) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                hiddenContent[child] = child.visibility
                child.visibility = View.GONE
            }
        } else {
            removeView(emptyView)
        }
        emptyView = buildEmptyView(icon, title, description).also { addView(it) }
    }

    private fun buildEmptyView(icon: Int, title: String, description: String): View {
        val density = resources.displayMetrics.density
        val padding = (24 * density).toInt()
        val iconSize = (120 * density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(iconSize, iconSize))
            addView(TextView(context).apply {
                text = title
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setPadding(0, padding / 2, 0, padding / 4)
            })
            addView(TextView(context).apply {
                text = description
                textSize = 14f
                gravity = Gravity.CENTER
            })
            // MATCH_CONSTRAINT on both axes, tied to all four sides: the state fills this layout.
            layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
    }
}
