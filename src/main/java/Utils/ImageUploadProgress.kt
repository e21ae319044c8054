/*
 * Shows the upload progress of the attachment at index as a whole percent, set on the UI thread.
 */
package Utils

import Fields.AttachmentsField
import androidx.appcompat.app.AppCompatActivity

internal class ImageUploadProgress(
    private val activity: AppCompatActivity,
    private val attachmentsField: AttachmentsField?,
    private val index: Int
) : Function2<Long, Long, Unit> {
    override fun invoke(readBytes: Long, totalBytes: Long) {
        activity.runOnUiThread {
            // For example, 512 of 2048 bytes gives 25; the fraction is truncated, not rounded.
            attachmentsField?.setProgress(((readBytes.toFloat() / totalBytes) * 100).toInt(), index)
        }
    }
}
