/*
 * Given data from an earlier step, it requests the insight values for issueId and passes the data
 * with the result to onInsightSuccess, or the data alone to onInsightFailure.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

internal class DetailsPromiseHandler(
    private val activity: FragmentActivity,
    private val globalUser: GlobalVariableClass,
    private val issueId: String,
    private val onInsightSuccess: (Any, Any) -> Unit,
    private val onInsightFailure: (Any) -> Unit
) : Function1<Any, Unit> {
    override fun invoke(data: Any) {
        try {
            val map = mapOf(globalUser.userAuthentication)
            val utilsClass = UtilsClass()
            val insightPromise = utilsClass.doPromise(activity, map, "RequestDetailsFragment", "${globalUser.baseUrl}/rest/insight_servicedesk/1.0/servicedesk/insightvalues?issueKey=${issueId}", "GET", "array")
            insightPromise.success { insightObject: Any -> onInsightSuccess(data, insightObject) }.fail { onInsightFailure(data) }

        } catch (ex: Exception) {
            // Only exceptions thrown while building or starting the request reach this block; a
            // failed request goes to onInsightFailure instead.
            UtilsClass.writeLogs(activity, "", "getDetails", null, false, null, ex)
            val logFile = LogFileClass(activity)
            // The exception is also written to the log file, framed by two matching marker lines.
            logFile.error("======> getDetails Exception")
            logFile.exception(ex)
            logFile.error("======> getDetails Exception")
        }
    }
}
