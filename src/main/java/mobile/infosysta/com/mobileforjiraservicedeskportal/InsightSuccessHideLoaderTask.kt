/*
 * Hides the create screen's loading indicator and stops its refresh spinner once the Insight call
 * succeeds, doing the view work on the UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wang.avi.AVLoadingIndicatorView

internal class InsightSuccessHideLoaderTask(private val parent: InsightSuccessCallback): () -> Unit {
    override fun invoke() {
        parent.parent.fragment.activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                // activity!! and view!! throw if the fragment is detached or its view gone; the ?.
                // only covers a missing child view.
                parent.parent.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                parent.parent.fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
            }
        })
    }
}
