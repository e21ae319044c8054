/*
 * Posted to the UI thread when the last approval is no longer pending; collapses the approvals
 * container with GONE.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.LinearLayout

class HideApprovalContainerTask(private val owner: ApprovalsDataCallback): Runnable {
    override fun run() {
        owner.fragment.requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer).
                        visibility = View.GONE
    }
}
