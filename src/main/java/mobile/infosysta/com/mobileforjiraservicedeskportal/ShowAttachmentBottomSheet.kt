/*
 * Delayed step of AttachmentClickListener that opens the bottom sheet of the fragment's
 * attachments field.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class ShowAttachmentBottomSheet(private val listener: AttachmentClickListener) :
    Runnable {
    override fun run() {
        listener.fragment.attachmentsField!!.showBottomSheet()
    }
}
