/*
 * Posted after the approver-row runnables, so it runs after them and then attaches the filled
 * approval view to ll_approvalsContainer and makes the container visible.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.LinearLayout

class ShowApprovalContainerTask(private val owner: ApprovalsDataCallback,
                                private val approvalContainer: View): Runnable {

    override fun run() {
        // approvalContainer is inflated without a parent, so it can be attached here; addView
        // throws IllegalStateException if the view already has one.
        owner.fragment.requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer).addView(approvalContainer)
        /*
                    * ll_approvalsContainer will show only if it has at least one child
                    * */
        if(owner.fragment.requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer).childCount>0)
            owner.fragment.requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer).
                visibility = View.VISIBLE
    }
}
