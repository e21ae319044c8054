/*
 * Success callback for one attachment upload. It records the server's temporary attachment id on
 * the fragment, then continues the upload loop on the UI thread through UploadSuccessUi.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import org.json.JSONObject

internal class UploadSuccessCallback(val fragment: CommentFragment, val issueId : String?) :
    (JSONObject) -> Unit {
    override fun invoke(rootJsonObject: JSONObject) {
        try {
            // Reads the first element of temporaryAttachments. A missing key yields an empty
            // string, while a missing array or an empty array throws.
            fragment.attachmentDataTempIds!!.add(
                rootJsonObject.optJSONArray("temporaryAttachments")?.getJSONObject(0)
                    ?.optString("temporaryAttachmentId", "")!!
            )
            fragment.requireActivity().runOnUiThread(UploadSuccessUi(this))
        } catch (e: Exception) {
            // On any exception, the loop does not advance: commenting is re-enabled and the
            // current index is logged.
            fragment.disableComment = false
            UtilsClass.writeLogs(fragment.activity, "", "uploadAttachments ${fragment.index}", null, false,
                null, e)
        }
    }
}
