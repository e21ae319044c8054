package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity

/**
 * Plays the icon animation of the add-comment button before the add-comment screen opens. Does
 * nothing when the button is not shown or its icon is not animated.
 */
fun launchDrawableAnimation(activity: FragmentActivity?) {
    (activity?.findViewById<ImageView>(R.id.fab_addComment)?.drawable as? Animatable)?.start()
}
