/*
 * On the UI thread, hides the loading indicator and shows one of two alert dialogs for a
 * comment-without-attachments response, both with rounded corners and one OK button. No branch
 * treats the response as a success.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response

internal class PostCommentWithoutAttachmentUi(
    private val callback: PostCommentWithoutAttachmentCallback,
    private val response: Response
) : Runnable {
    override fun run() {
        callback.fragment.requireView().findViewById<com.wang.avi.AVLoadingIndicatorView>(R.id.pb_indicator).visibility =
            View.GONE
        // A status code of -1 means no connection was made
        if (response.statusCode == -1) {
            MaterialDialog(callback.fragment.requireActivity()).cornerRadius(literalDp = 10f)
                .title(R.string.alert).message(R.string.unableToConnect)
                .positiveButton(R.string.ok).show()
        } else {
            // Any status other than -1, for example 400 or 500, gets the generic
            // errorWhileAddingComment text.
            MaterialDialog(callback.fragment.requireActivity()).cornerRadius(literalDp = 10f)
                .title(R.string.alert).message(R.string.errorWhileAddingComment)
                .positiveButton(R.string.ok).show()
        }
    }
}
