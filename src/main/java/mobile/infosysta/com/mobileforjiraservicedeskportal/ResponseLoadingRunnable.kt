package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wang.avi.AVLoadingIndicatorView

class ResponseLoadingRunnable(private val callback: GetNotificationsResponseCallback): Runnable {

    /**
     * Stops both spinners regardless of the response outcome, and lets a scroll ask for more again.
     */
    override fun run() {
        callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(
            R.id.srl_swipeRefreshLayout)?.isRefreshing = false
        callback.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationsIndicator)?.visibility = View.GONE

        callback.fragment.notificationAdapter?.showLoading()
        // Nothing was added, so a further scroll may ask for more again.
        callback.fragment.loadMore = true
    }
}
