package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response
import org.json.JSONObject

/**
 * Runs for the raw response. The spinners are always stopped first, whatever the body.
 */
class GetNotificationsResponseCallback(val fragment: NotificationFragment, val showMoreData: Boolean): (Response) -> Unit {

    override fun invoke(it: Response) {
        fragment.activity!!.runOnUiThread(
            ResponseLoadingRunnable(
                this
            )
        )

        // An empty body, or one that is not a JSON object (such as an HTML error page), goes to
        // the error handler. Any other body's "license" value, or "" when missing, goes to
        // handleEmptyState off the UI thread.
        val body = runCatching { JSONObject(String(it.data)) }.getOrNull()
        if (body == null) {
            fragment.activity!!.runOnUiThread(
                ErrorHandlerRunnable(
                    this,
                    it
                )
            )
        } else {
           fragment.handleEmptyState(body.optString("license", ""))
        }
    }
}
