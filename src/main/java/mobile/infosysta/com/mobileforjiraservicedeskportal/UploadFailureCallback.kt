/*
 * Failure callback for one attachment upload. It re-enables commenting and posts UploadErrorUi
 * with the response, and keeps issueId for the next upload step.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

internal class UploadFailureCallback(val fragment: CommentFragment, val issueId : String?) :
    (Response) -> Unit {
    override fun invoke(response: Response) {
        fragment.disableComment = false
        fragment.requireActivity().runOnUiThread(UploadErrorUi(this, response))
    }
}
