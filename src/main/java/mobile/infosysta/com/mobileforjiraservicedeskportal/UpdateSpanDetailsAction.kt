package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomLinkMovementMethod

import Utils.LogFileClass

import android.graphics.drawable.LevelListDrawable
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import kotlin.jvm.internal.Ref

/**
 * Re-applies the comment text at one position once its spannable content has changed.
 */
internal class UpdateSpanDetailsAction(private val activity: FragmentActivity,
                                       private val fragment: DetailsCommentTabFragment,
                                       private val itemPosition: Int,
                                       private val mySource: Ref.ObjectRef<*>,
                                       private val d: LevelListDrawable) : () -> Unit {
    override fun invoke() {
        try {
            // itemPosition indexes both commentsViews and spannableData, so the two lists must
            // stay in the same order. A bad index or a null list is caught and logged rather than
            // thrown.
            this.fragment.commentsViews!![itemPosition].findViewById<TextView>(R.id.tv_commentText)?.text = this.fragment.spannableData!![itemPosition]
            this.fragment.commentsViews!![itemPosition].findViewById<TextView>(R.id.tv_commentText)?.refreshDrawableState()
            // Set after the new text so links in the refreshed spans use the custom movement
            // method.
            this.fragment.commentsViews!![itemPosition].findViewById<TextView>(R.id.tv_commentText)?.movementMethod = CustomLinkMovementMethod.getInstance(this.activity, this.fragment.globalUser)
        } catch (e: Exception) {
            val logFile = LogFileClass(this.activity)
            logFile.error("======> Server DownloadImage comment Exception")
            logFile.exception(e)
            logFile.error("======> Server DownloadImage comment Exception")
        }
    }
}
