/*
 * When invoked with a message, clears the fragment's disableComment flag and posts
 * AddCommentUiUpdate to the UI thread; the response argument is not used.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

internal class AddCommentCallback(val fragment: CommentFragment) :
    (String, Response?) -> Unit {
    override fun invoke(message: String, response: Response?) {
        fragment.disableComment = false
        fragment.requireActivity().runOnUiThread(AddCommentUiUpdate(this, message))
    }
}
