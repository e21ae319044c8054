/*
 * Receives a failed request-list response and replays it on the activity's UI thread through
 * GetRequestsErrorRunnable, which reads the fragment from this handler.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

internal class GetRequestsErrorHandler(
    val fragment: RequestFragment
) : (Response) -> Unit {

    override fun invoke(response: Response) {
        fragment.activity!!.runOnUiThread(GetRequestsErrorRunnable(this, response))
    }
}
