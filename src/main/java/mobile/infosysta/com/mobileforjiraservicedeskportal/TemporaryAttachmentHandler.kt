/*
 * Handles a successful temporary attachment upload. It stores the returned id, marks the
 * attachment at the fragment's current index as attached, then advances the index and calls
 * prepareAttachments for the next attachment.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import org.json.JSONObject

internal class TemporaryAttachmentHandler(private val fragment: CreateScreenFragment) : (JSONObject) -> Unit {
    override fun invoke(status: JSONObject) {
        try {
            // Only the first entry of temporaryAttachments is read.
            fragment.attachmentDataTempIds!!.add(status.optJSONArray("temporaryAttachments")!!.getJSONObject(0).optString("temporaryAttachmentId", ""))
            fragment.activity!!.runOnUiThread {
                fragment.attachmentsField!!.getAttachmentByPosition(fragment.index).attachedSuccessfully = true
                fragment.attachmentsField!!.attached(fragment.index)
                fragment.index += 1
                fragment.prepareAttachments()
            }

        } catch (e: Exception) {
            // On any failure, including a missing array, the chain stops here without advancing.
            fragment.disableCreate = false
            UtilsClass.writeLogs(fragment.activity, "", "prepareAttachments", null, false, null, exception = e)
        }

    }
}
