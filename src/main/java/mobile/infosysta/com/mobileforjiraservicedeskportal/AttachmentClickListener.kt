/*
 * Handles a tap on a CommentFragment's attachment control. It hides the keyboard and builds an
 * AttachmentsField inside the attachment container. It stores that field on the fragment, where
 * the upload callbacks later read it by position. It then opens the field's bottom sheet after a
 * short delay.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.AttachmentsField
import Utils.UtilsClass
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

internal class AttachmentClickListener(val fragment: CommentFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        UtilsClass.closeKeyBoard(fragment.activity!!)
        // The attachments field is created only on the first click
        if (fragment.requireView()
                .findViewById<LinearLayout>(R.id.ll_attachmentContainer).childCount == 0
        ) {
            fragment.attachmentsField = AttachmentsField(
                fragment,
                fragment.requireActivity(),
                fragment.requireView().findViewById(R.id.rl_mainView),
                fragment.requireActivity() as AppCompatActivity
            )
            fragment.requireView()
                .findViewById<LinearLayout>(R.id.ll_attachmentContainer).addView(
                    fragment.attachmentsField!!.field
                )
            fragment.requireView()
                .findViewById<LinearLayout>(R.id.ll_attachmentContainer).visibility =
                View.VISIBLE
        }
        // Posts to the main looper with a 100 ms delay instead of calling directly. On a first
        // click, the field added above is therefore already in the container when
        // ShowAttachmentBottomSheet runs.
        Handler(Looper.getMainLooper()).postDelayed(
            ShowAttachmentBottomSheet(this), 100
        )
    }
}
