/*
 * Turns byte counts into a whole percent and sets it on the attachment at the callback's index, if
 * the field exists.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class UploadProgressUi(private val callback: UploadProgressCallback, private val readByte: Long, private val totalBytes: Long) :
    Runnable {
    override fun run() {
        if (callback.fragment.attachmentsField != null)
            // For example, 512 of 2048 bytes gives 25, and toInt truncates, so 2047 of 2048 shows
            // 99.
            callback.fragment.attachmentsField!!.setProgress(
                (readByte.toFloat() / totalBytes * 100).toInt(),
                callback.index
            )
    }
}
