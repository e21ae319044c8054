/*
 * Given a data object and an insight result, it sends a GET for the service desk request
 * identified by issueId, with serviceDesk expanded, and reports to onDetailsSuccess.
 */
package Utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.json.JSONArray
import org.json.JSONObject

internal class DetailsDataHandler(
    private val activity: FragmentActivity,
    private val globalUser: GlobalVariableClass,
    private val issueId: String,
    private val onDetailsSuccess: (JSONObject?, JSONArray?, JSONObject?) -> Unit
) : Function2<Any, Any, Unit> {
    override fun invoke(data: Any, insightObject: Any) {
        val utilsClass = UtilsClass()
        val map = mapOf(globalUser.userAuthentication)
        val promiseDetails = utilsClass.doPromise(activity as AppCompatActivity, map, "RequestDetailsFragment", "${globalUser.baseUrl}/rest/servicedeskapi/request/${issueId}?expand=serviceDesk", "GET")
        // On success the three values are cast to JSONObject, JSONArray and JSONObject; a value of
        // another type throws ClassCastException here.
        promiseDetails.success { details: Any -> onDetailsSuccess(data as JSONObject, insightObject as JSONArray, details as JSONObject) }
            .fail { onDetailsSuccess(data as JSONObject, null, null) }
    }
}
