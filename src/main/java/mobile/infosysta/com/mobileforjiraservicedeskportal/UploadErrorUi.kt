/*
 * UI-thread step after one attachment upload fails. It hides the indicator and reports the error
 * in the background, then moves the upload loop on to the next attachment.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync

internal class UploadErrorUi(val callback: UploadFailureCallback, val response: Response) :
    Runnable {
    override fun run() {
        callback.fragment.requireView()
            .findViewById<com.wang.avi.AVLoadingIndicatorView>(R.id.pb_indicator).visibility =
            View.GONE
        // The index is read here, before the increment below; with index 2, the error is shown on
        // attachment 2 while uploading continues with 3.
        callback.fragment.doAsync(task = UploadErrorAsync(this, callback.fragment.index))
        // Mark the failure and go on with the next attachment
        callback.fragment.isError = true
        callback.fragment.index = callback.fragment.index + 1
        callback.fragment.uploadAttachments(callback.issueId)
    }
}
