/*
 * Runs on the UI thread after a successful reset request. It hides the progress indicator, whose
 * safe call lets a missing view pass, and shows a long confirmation toast.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_reset_password.*

internal class ResetPasswordSuccessRunnable(
        private val outer: ResetPasswordSuccessCallback
) : Runnable {
    override fun run() {
        outer.activity.pb_indicator?.visibility = View.GONE

        Toast.makeText(
                outer.activity,
                outer.activity.getString(R.string.resetPasswordConfirmationMessage),
                Toast.LENGTH_LONG
        ).show()
    }
}
