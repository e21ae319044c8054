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
            // itemPosition is the activity index: it keys spannableData and tags the comment's own
            // row in commentsViews. A row no longer built or a null list is caught and logged
            // rather than thrown.
            val row = this.fragment.commentsViews!!.first { it.tag == itemPosition }
            row.findViewById<TextView>(R.id.tv_commentText)?.text = this.fragment.spannableData!![itemPosition]
            row.findViewById<TextView>(R.id.tv_commentText)?.refreshDrawableState()
            // Set after the new text so links in the refreshed spans use the custom movement
            // method.
            row.findViewById<TextView>(R.id.tv_commentText)?.movementMethod = CustomLinkMovementMethod.getInstance(this.activity, this.fragment.globalUser)
        } catch (e: Exception) {
            val logFile = LogFileClass(this.activity)
            logFile.error("======> Server DownloadImage comment Exception")
            logFile.exception(e)
            logFile.error("======> Server DownloadImage comment Exception")
        }
    }
}
