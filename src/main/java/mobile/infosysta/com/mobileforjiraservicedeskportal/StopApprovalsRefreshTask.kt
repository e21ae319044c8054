/*
 * Posted when parsing approvals data throws; stops the pull-to-refresh spinner so loading ends.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class StopApprovalsRefreshTask(private val owner: ApprovalsDataCallback): Runnable {
    override fun run() {
        owner.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).
            isRefreshing = false
    }
}
