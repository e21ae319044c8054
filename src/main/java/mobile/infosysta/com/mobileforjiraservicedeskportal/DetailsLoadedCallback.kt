/*
 * Runs when issue details have loaded: it builds the activity stream, then stops the refresh
 * spinner and hides the indicator.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.json.JSONArray
import org.json.JSONObject

internal class DetailsLoadedCallback(private val fragment: DetailsCommentTabFragment) : (JSONObject, JSONArray?, JSONObject?) -> Unit {
    override fun invoke(details: JSONObject, jsonArray: JSONArray?, serviceDesk: JSONObject?) {
        // Handle Activity Stream UI
        fragment.buildActivityStreamDetailsViews(details)

        // Stop loading UI
        fragment.activity?.runOnUiThread {
            // Both stop steps are posted to the UI thread and are skipped if the fragment has no
            // activity.
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false

            fragment.hideIndicator()
        }
    }
}
