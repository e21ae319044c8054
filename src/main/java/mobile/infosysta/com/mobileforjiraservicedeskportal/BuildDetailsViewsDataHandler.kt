/*
 * Receives the data step of building the details views. It pulls a JWT from the incoming string,
 * then fetches item values for the fragment's issue type from a remote API. On success the values
 * are stored on the fragment before finalization. On failure finalization still runs, so the
 * details view is finished either way.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import org.json.JSONObject

internal class BuildDetailsViewsDataHandler(
        private val owner: BuildDetailsViewsAction
) : (Any) -> Unit {
    override fun invoke(data: Any) {
        // The cast throws if data is not a String.
        val token = UtilsClass.extractJwtToken(data as String)
        UtilsClass().doPromise(
                owner.fragment.activity!!,
                mapOf(
                        owner.fragment.globalUser!!.userAuthentication,
                        "Content-Type" to "application/json",
                        "Authorization" to "JWT $token"
                ),
                "RequestDetailsScreen",
                "https://connect.elements-apps.com/api/items-values/portal/issue/" +
                        owner.fragment.issueType,
                "GET"
        ).success {
                    owner.fragment.setCloudStringFields(it as JSONObject)
                    owner.fragment.onFinalizingBuildingDetailsView()
                }
                .fail { owner.fragment.onFinalizingBuildingDetailsView() }
    }
}
