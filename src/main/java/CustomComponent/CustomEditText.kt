package CustomComponent

import Utils.DrawableClickListener
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that reports taps on its right compound drawable (clear, show/hide password, help)
 * to the listener, instead of moving the cursor there.
 */
class CustomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var drawableClickListener: DrawableClickListener? = null

    fun setDrawableClickListener(listener: DrawableClickListener) {
        drawableClickListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val right = compoundDrawables[2]
        // The drawable's area is its own width inside the right padding, over the full height.
        if (event.action == MotionEvent.ACTION_UP && right != null && drawableClickListener != null &&
            event.x >= width - paddingRight - right.bounds.width()
        ) {
            drawableClickListener!!.onClick(DrawableClickListener.DrawablePosition.RIGHT)
            event.action = MotionEvent.ACTION_CANCEL
        }
        return super.onTouchEvent(event)
    }
}
