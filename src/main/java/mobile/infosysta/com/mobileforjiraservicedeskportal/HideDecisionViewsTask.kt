/*
 * UI-thread cleanup after the approvals request fails: hides the decision card and the approvals
 * container and stops the swipe-refresh spinner; requireView throws IllegalStateException if the
 * fragment's view is gone.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class HideDecisionViewsTask(private val owner: ApprovalsDataErrorCallback): Runnable {
    override fun run() {
        /*
                        * If the endpoint leads to error we toggle off both cv_approvalDecision
                        * and ll_approvalsContainer layouts.
                        * */
        owner.fragment.requireView().findViewById<ConstraintLayout>(R.id.cv_approvalDecision).
            visibility = View.GONE
        owner.fragment.requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer).
            visibility = View.GONE
        // The spinner is cleared here as well, so the refresh that started this request ends even
        // though no approvals were loaded.
        owner.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).
            isRefreshing = false
    }
}
