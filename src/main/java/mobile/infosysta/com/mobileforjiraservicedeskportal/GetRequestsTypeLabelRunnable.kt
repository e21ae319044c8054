/*
 * UI task that swaps the service desk type label's loading placeholder for the any-request-type
 * text.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.widget.TextView

internal class GetRequestsTypeLabelRunnable(val outer: GetRequestsSuccessHandler) : Runnable {
    override fun run() {

        // Only the placeholder loading text is replaced, so a label set meanwhile is kept.
        if (outer.fragment.requireView().findViewById<TextView>(R.id.tv_requestTypeServiceDesk)
                ?.text?.toString() == outer.fragment.getString(R.string.loading)
        ) {
            // Example: a label showing the loading string becomes the any-request-type string. If
            // the view is missing, the safe calls skip both the check and the change.
            outer.fragment.requireView().findViewById<TextView>(R.id.tv_requestTypeServiceDesk)
                ?.text = outer.fragment.getString(R.string.anyRequestType)
        }
    }
}
