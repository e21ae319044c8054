/*
 * Puts the request list back into a usable state after a failed fetch, then hands the failure to
 * the shared error handler. GetRequestsErrorHandler posts it to the UI thread. It hides the
 * indicator, shows the adapter's loading row, reopens paging and stops the swipe refresh before it
 * calls UtilsClass.errorHandler.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Response
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import java.util.Objects
import Utils.UtilsClass

internal class GetRequestsErrorRunnable(
    private val handler: GetRequestsErrorHandler,
    private val response: Response
) : Runnable {
    override fun run() {
        handler.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.GONE
        handler.fragment.requestAdapter?.showLoading()
        // A failed page opens paging again, as an answered one does.
        handler.fragment.loadMore = true
        handler.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

        // The handler gets the current list size, the empty-state layout and a new
        // ErrorHandlerCallback. requireNonNull throws if the fragment no longer has an activity.
        UtilsClass.errorHandler(
            Objects.requireNonNull(handler.fragment.activity) as AppCompatActivity, handler.fragment.dataForList.size,
            "getRequests", response,
            handler.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
            handler.fragment.globalUser, ErrorHandlerCallback()
        )
    }
}
