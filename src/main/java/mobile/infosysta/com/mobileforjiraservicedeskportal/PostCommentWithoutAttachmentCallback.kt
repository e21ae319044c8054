/*
 * Re-enables commenting, then forwards the response to PostCommentWithoutAttachmentUi on the UI
 * thread, which only ever shows an alert dialog.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

internal class PostCommentWithoutAttachmentCallback(val fragment: CommentFragment) :
    (Response) -> Unit {
    override fun invoke(response: Response) {
        fragment.disableComment = false
        fragment.requireActivity().runOnUiThread(PostCommentWithoutAttachmentUi(this, response))
    }
}
