/*
 * Handles a request-list response on the UI thread once RequestDataResponseHandler posts it. It
 * stops the initial indicator and the swipe-refresh spinner, then hands the response to
 * UtilsClass.errorHandler.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Response
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

class RequestDataRunnable(private val handler : RequestDataResponseHandler, private val response : Response) : Runnable {
    override fun run() {
        // A view destroyed since this was posted has nothing left to update.
        handler.fragment.view ?: return
        handler.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_requestListIndicator)?.visibility = View.GONE
        // These lookups are not null-safe, unlike the indicator lookup, so a layout missing either
        // view throws here.
        handler.fragment.view!!.findViewById<View>(R.id.requestListRecyclerViewLayout).findViewById<SwipeRefreshLayout>(
            R.id.srl_swipeRefreshLayout).isRefreshing = false
        // The adapter's current item count and the empty-state layout go along with the response.
        // adapter!! throws if no adapter is set, and the cast assumes an AppCompatActivity host.
        UtilsClass.errorHandler(
            handler.fragment.activity as AppCompatActivity, handler.fragment.adapter!!.itemCount,
            "getRequestLists", response,
            handler.fragment.view!!.findViewById<View>(R.id.requestListRecyclerViewLayout).findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
            handler.fragment.globalUser, RequestDataErrorCallback
        )
    }

}
