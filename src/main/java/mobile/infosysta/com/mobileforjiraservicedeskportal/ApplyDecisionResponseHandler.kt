/*
 * Takes a message and an HTTP response from a request callback and, on the UI thread, stops the
 * fragment's pull-to-refresh spinner and hands the message to the fragment's license check.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.core.Response

internal class ApplyDecisionResponseHandler(
        private val fragment: DetailsInformationTabFragment
) : (String, Response) -> Unit {
    override fun invoke(message: String, response: Response) {
        fragment.activity!!.runOnUiThread {
            fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
            // Only the message is passed on; the response is not read here.
            fragment.checkLicenseError(message)
        }
    }
}
