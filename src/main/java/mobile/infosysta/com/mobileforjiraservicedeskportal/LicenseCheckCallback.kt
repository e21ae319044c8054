/*
 * Handles a licence-check result for the create screen: re-enables creation, then on the UI thread
 * hides the loading indicator and passes the returned string to
 * UtilsClass.checkLicenceErrorChecker with the hosting activity.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView

internal class LicenseCheckCallback(private val fragment: CreateScreenFragment) : (String, Response?) -> Unit {
    override fun invoke(it: String, response: Response?) {
        fragment.disableCreate = false
        fragment.activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View.GONE
                UtilsClass.checkLicenceErrorChecker(it, fragment.activity as AppCompatActivity)
            }
        })
    }
}
