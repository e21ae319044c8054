/*
 * Handles the add-on's API version reply for a dashboard fragment: it stores the reported version
 * in the shared global user state, compares it with the version the build expects, and on the UI
 * thread either opens bottom navigation or shows the add-on error message.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.UtilsClass
import org.json.JSONObject

class ApiVersionCheckHandler(private val fragment: DashboardFragment, private val globalUser: GlobalVariableClass) : ((Any) -> Unit) {
    override fun invoke(apiVersionObject: Any) {
        try {
            // A non-JSONObject argument throws and lands in the catch; a missing key reads as 0,
            // which is a mismatch unless the build value is also 0.
            val apiVersionFromAddon = (apiVersionObject as JSONObject).optInt("apiVersion", 0)
            globalUser.addOnVersion = apiVersionFromAddon
            val addonVersionFromJava = BuildConfig.apiVersion

            if (addonVersionFromJava == null || apiVersionFromAddon != addonVersionFromJava) {
                fragment.activity?.runOnUiThread {
                    UtilsClass().handleAddonErrorMessages(fragment.activity!!, globalUser)
                }

            } else {
                // Only an exact match sets this flag true.
                globalUser.validAddOnAPIVersion = true
                fragment.activity?.runOnUiThread {
                    fragment.setBottomNavigationFragments()
                }

            }
        } catch (exception: Exception) {
            UtilsClass.writeLogs(fragment.activity!!, "", "searchRequestParticipants", null, false, null, exception)

            val logFile = LogFileClass(fragment.activity!!)
            logFile.error("======> searchRequestParticipants Exception")
            logFile.exception(exception)
            logFile.error("======> searchRequestParticipants Exception")
            fragment.activity!!.runOnUiThread {
                fragment.setBottomNavigationFragments()
                UtilsClass().handleAddonErrorMessages(fragment.activity!!, globalUser)
            }
        }
    }
}
