package CustomComponent

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.LayoutAnimationController
import android.view.animation.TranslateAnimation
import androidx.recyclerview.widget.RecyclerView

/**
 * The lists' recycler view. Its rows fade and slide in one after another each time a caller runs
 * scheduleLayoutAnimation() after giving it new data; a layoutAnimation set in the layout wins.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        if (layoutAnimation == null) {
            val rowAnimation = AnimationSet(true).apply {
                addAnimation(AlphaAnimation(0f, 1f))
                addAnimation(TranslateAnimation(0f, 0f, 40f, 0f))
                duration = 300
            }
            layoutAnimation = LayoutAnimationController(rowAnimation, 0.15f)
        }
    }
}
