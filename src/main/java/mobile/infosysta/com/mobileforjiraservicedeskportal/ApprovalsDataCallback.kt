package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.UtilsClass
import android.view.LayoutInflater
import org.json.JSONObject

/**
 * Takes the approvals response as an untyped value. Anything other than a JSONObject lands in the
 * catch block below.
 */
class ApprovalsDataCallback(val fragment: DetailsInformationTabFragment): (Any) -> Unit {

    override fun invoke(data: Any) {
        try{
            // A missing or empty "values" array leaves every approval view as it was.
            val values = (data as JSONObject).optJSONArray("values")

            values?.let { _ ->
                if(values.length()!=0) {

                    /*
                    * Depending on the configuration of the workflow, a transition can have one or
                    * more approvals. We need to list all if that case and show them all to the user
                    * with their current decision.
                    * At the moment we don't manage multiple approvals. We show only the last
                    * element of the JSONArray.
                    * */
                    val approval = values.getJSONObject(values.length() - 1)

                    //approval id needed for transition
                    fragment.approvalId = approval.optInt("id", 0)

                    // Each response posts only one of the two tasks, so what it shows reflects the
                    // last approval alone.
                    if (approval.optBoolean("canAnswerApproval", false)) {
                        fragment.activity!!.runOnUiThread(ApprovalVisibleRunnable(this))
                        //The current user is elegible for approval
                    } else {
                        fragment.activity!!.runOnUiThread(ApprovalHiddenRunnable(this))
                        //The current user is not elegible for approval
                    }

                    //check whether any approval is still pending
                    if (approval.optString("finalDecision") == "pending") {
                        //final decision is still pending
                        val approvers = approval.optJSONArray("approvers")
                        /*
                        * Get approved by information and load all of them
                        * Generate an approvalItemView for each approver and add it to
                        * ll_approvalsContainer.
                        * */
                        val approvalContainer = LayoutInflater.from(fragment.context).inflate(R.layout.approvals_layout, null)
                        // Posted tasks run in order on the UI thread. The header and then each
                        // approver view are added to approvalContainer before it is attached to
                        // the screen.
                        fragment.activity!!.runOnUiThread(ApprovalTypeRunnable(approvalContainer, approval))

                        for (i in 0 until approvers!!.length()) {
                            val approverData = approvers.getJSONObject(i)
                            val approverView = LayoutInflater.from(fragment.context).inflate(R.layout.approval_user_details_layout, null)
                            fragment.activity!!.runOnUiThread(ApprovalUserRunnable(this, approverData, approverView, approvalContainer))
                        }
                        // This task is queued after the approver tasks, so a "pending" approval
                        // with zero approvers still attaches an empty container.
                        fragment.activity!!.runOnUiThread(ShowApprovalContainerTask(this, approvalContainer))
                    } else
                    //approval complete, hide ll_approvalsContainer
                        fragment.activity!!.runOnUiThread(HideApprovalContainerTask(this))
                }
            }

        } catch (e: Exception) {
            // Any parse failure is written to two logs: once through writeLogs and once to the log
            // file.
            UtilsClass.writeLogs(fragment.activity, "", "getApprovalsData", null, false, null, e)
            val lfc = LogFileClass(fragment.activity!!)
            lfc.error("======> getApprovalsData Exception")
            lfc.exception(e)
            lfc.error("======> getApprovalsData Exception")
            // Stops the refresh spinner so it does not keep running after a failed parse.
            fragment.activity?.runOnUiThread(StopApprovalsRefreshTask(this))
        }
    }
}
