/*
 * UI task for the request list that ends its loading state and leaves the data shown as it is.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wang.avi.AVLoadingIndicatorView

internal class GetRequestsParseErrorRunnable(val outer: GetRequestsSuccessHandler) : Runnable {
    /**
     * Ends the loading state without touching list data: the indicator is hidden and the swipe
     * spinner stopped.
     */
    override fun run() {
        // requireView throws when the fragment has no view, so this must run while the view
        // exists. The safe calls only cover missing child views.
        outer.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility =
            View.GONE
        outer.fragment.requestAdapter?.showLoading()
        outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

    }
}
