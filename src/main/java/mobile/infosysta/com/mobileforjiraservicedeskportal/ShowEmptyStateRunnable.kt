/*
 * Shows the no-notification empty state when GetNotificationsArrayCallback gets an empty page
 * while no notifications are held. Before that it stops the pull-to-refresh spinner and hides the
 * loading indicator.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

class ShowEmptyStateRunnable(private val callback: GetNotificationsArrayCallback): Runnable {

    override fun run() {
        callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(
            R.id.srl_swipeRefreshLayout)?.isRefreshing = false
        callback.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationsIndicator)?.visibility = View.GONE
        // Unlike ErrorStateRunnable, this leaves the adapter untouched. With no safe call here,
        // the empty-state layout must exist.
        callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<ProgressConstraintLayout>(
            R.id.prl_emptyState).showEmpty(R.drawable.no_notification, callback.fragment.getString(
            R.string.noNotificationTitle), callback.fragment.getString(R.string.noNotification))
    }
}
