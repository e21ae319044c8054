/*
 * Failure path of the licence check: on the UI thread it stops the refresh spinner and passes the
 * error string to checkLicenseError; the response is ignored.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Response

class TransitionErrorCallback(private val owner: TransitionDialogCallback) :  (String, Response?) -> Unit {
    override fun invoke(error: String, response: Response?) {
        owner.fragment.activity!!.runOnUiThread {
            owner.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).
                isRefreshing = false
            owner.fragment.checkLicenseError(error)
        }
    }
}
