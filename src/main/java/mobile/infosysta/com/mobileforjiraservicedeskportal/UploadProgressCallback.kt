/*
 * Progress callback bound to one attachment position; it forwards read and total byte counts to
 * UploadProgressUi on the UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class UploadProgressCallback(val fragment: CommentFragment, val index: Int) :
    (Long, Long) -> Unit {
    override fun invoke(readByte: Long, totalBytes: Long) {
        fragment.requireActivity().runOnUiThread(UploadProgressUi(this, readByte, totalBytes))
    }
}
