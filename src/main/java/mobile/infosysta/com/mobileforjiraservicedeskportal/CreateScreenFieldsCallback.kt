/*
 * Chooses how the create screen loads its fields from two fetched JSON objects. When the first
 * portal panel has a specific connect-plugin key, it fetches that panel's content, extracts a JWT
 * from it, then requests a field configuration with the token and passes the result to getFields.
 * Every other path, including any failed request, calls getFields with no arguments.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import org.json.JSONObject

internal class CreateScreenFieldsCallback(private val fragment: CreateScreenFragment) : (List<JSONObject>) -> Unit {
    override fun invoke(it: List<JSONObject>) {
        // Expects at least two objects: index 0 holds reqCreate and index 1 holds
        // portalWebFragments.
        val eeResult = it[0].optJSONObject("reqCreate")
        val projectId = eeResult?.optInt("projectId", 0)
        val portalWebFragments = it[1].optJSONObject("portalWebFragments")
        val portalWebFragmentsData = portalWebFragments?.optJSONObject("pagePanels")
            ?.optJSONArray("propertyPanels")?.optJSONObject(0)
        // Null when any step of the panel lookup is missing; the true check below sends that case
        // to the plain getFields path.
        val portalWebFragmentFound = portalWebFragmentsData?.optString("key")
            ?.contains("com.atlassian.plugins.atlassian-connect-plugin:com.valiantys.jira.plugins.SQLFeed__connect-request-creation-panel")
        // The panel's html embeds a JSON snippet; take the value of its "url" entry, or "" when it has none
        val contentUrl = if (portalWebFragmentsData != null) {
            val html = portalWebFragmentsData.optString("html")
            // For html containing "url":"abc","k", the first split leaves abc","k" at index 1 and
            // the second split yields abc.
            html.split("\"url\":\"").getOrElse(1) { "" }.split("\",")[0]
        }
        else ""
        if (portalWebFragmentFound == true) {
            UtilsClass().doPromise(
                fragment.activity!!,
                mapOf(fragment.globalUser!!.userAuthentication, "Content-Type" to "application/json"),
                "CreateScreenFragment", contentUrl, "GET", "content"
            ).success { data ->
                val jwtToken = UtilsClass.extractJwtToken(data as String)
                UtilsClass().doPromise(
                    fragment.activity!!,
                    mapOf(fragment.globalUser!!.userAuthentication, "Content-Type" to "application/json", "Authorization" to "JWT $jwtToken"),
                    "CreateScreenFragment",
                    "https://connect.elements-apps.com/api/items-configurations/portal/project/${projectId}/request-type/${fragment.requestTypeID}",
                    "GET"
                )
                    .success { dataObject ->
                        fragment.getFields(dataObject as JSONObject, "JWT $jwtToken")
                    }
                    .fail {
                        fragment.getFields()
                    }
            }
                .fail {
                    fragment.getFields()
                }
        }
        else {
            fragment.getFields()
        }
    }
}
