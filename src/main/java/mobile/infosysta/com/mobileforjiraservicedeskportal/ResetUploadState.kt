/*
 * Passed into the attachments field's error message by UploadErrorAsync. It locks commenting and
 * shows the indicator, then reruns uploadAttachments for the same issue.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View

// Retry action: restarts the upload from the first attachment
internal class ResetUploadState(private val async: UploadErrorAsync) : () -> Unit {
    override fun invoke(){
        async.ui.callback.fragment.disableComment = true
        async.ui.callback.fragment.requireView().findViewById<com.wang.avi.AVLoadingIndicatorView>(R.id.pb_indicator).visibility =
            View.VISIBLE
        // Both fields are reset before the call, so the loop restarts at position 0 with no
        // failure recorded.
        async.ui.callback.fragment.index = 0
        async.ui.callback.fragment.isError = false
        async.ui.callback.fragment.uploadAttachments(async.ui.callback.issueId)
    }

}
