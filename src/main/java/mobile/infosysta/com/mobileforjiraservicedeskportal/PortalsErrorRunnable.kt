/*
 * Runs on the UI thread after a portals load fails. It hides the pb_indicator view, stops the
 * swipe-refresh spinner and shows the empty state with the no-connection image, title and message.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

internal class PortalsErrorRunnable(private val handler: PortalsErrorHandler) : Runnable {
    override fun run() {
        handler.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
        // These lookups have no null checks, unlike pb_indicator. The view must therefore contain
        // portalRecyclerViewLayout with the swipe-refresh and empty-state views inside it.
        handler.fragment.requireView().findViewById<View>(R.id.portalRecyclerViewLayout)
            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
        handler.fragment.requireView().findViewById<View>(R.id.portalRecyclerViewLayout)
            .findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)
            .showEmpty(R.drawable.no_internet_connection, handler.fragment.getString(R.string.noConnectionTitle), handler.fragment.getString(R.string.unableToConnect))
    }
}
