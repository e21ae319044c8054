/*
 * Hides the reset activity's progress indicator on the UI thread after a failed request, and shows
 * no message.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import kotlinx.android.synthetic.main.activity_reset_password.*

internal class ResetPasswordFailureRunnable(
        private val outer: ResetPasswordFailureCallback
) : Runnable {
    override fun run() {
        outer.activity.pb_indicator?.visibility = View.GONE
    }
}
