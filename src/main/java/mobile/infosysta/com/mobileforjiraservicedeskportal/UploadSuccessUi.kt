/*
 * Marks the attachment at the current index as uploaded, then advances the shared index and
 * continues uploading.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class UploadSuccessUi(private val callback: UploadSuccessCallback) : Runnable {
    override fun run() {
        // Both calls use index before the increment, so they act on the attachment just uploaded,
        // such as 0, before uploadAttachments runs with 1.
        callback.fragment.attachmentsField!!.getAttachmentByPosition(callback.fragment.index).attachedSuccessfully = true
        callback.fragment.attachmentsField!!.attached(callback.fragment.index)
        // Continue with the next attachment
        callback.fragment.index = callback.fragment.index + 1
        callback.fragment.uploadAttachments(callback.issueId)
    }
}
