/*
 * Runs on the UI thread after AddCommentCallback: it hides the fragment's loading indicator, then
 * passes the message and the host activity, cast to AppCompatActivity, to
 * UtilsClass.checkLicenceErrorChecker.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class AddCommentUiUpdate(private val callback: AddCommentCallback, private val message: String) :
    Runnable {
    override fun run() {
        callback.fragment.requireView().findViewById<com.wang.avi.AVLoadingIndicatorView>(R.id.pb_indicator).visibility =
            View.GONE
        UtilsClass.checkLicenceErrorChecker(
            message,
            callback.fragment.activity as AppCompatActivity
        )
    }

}
