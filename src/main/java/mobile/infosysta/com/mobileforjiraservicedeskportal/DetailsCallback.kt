/*
 * Receives request details with optional field definitions, has the fragment build its detail
 * views, then hides the loading indicator on the UI thread if still attached.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import org.json.JSONArray
import org.json.JSONObject

class DetailsCallback(val fragment: DetailsInformationTabFragment): (JSONObject, JSONArray?, JSONObject?) -> Unit {
    override fun invoke(detailsAttributes: JSONObject, definition: JSONArray?, requestTypeDefinition: JSONObject?) {
        fragment.buildDetailsViews(detailsAttributes, definition, requestTypeDefinition)
        //UI part is wrapped in activity.runOnUiThread()
        fragment.activity?.runOnUiThread(HideIndicatorTask(this)) }
}
