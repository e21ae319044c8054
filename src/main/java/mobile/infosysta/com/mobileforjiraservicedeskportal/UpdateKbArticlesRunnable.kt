/*
 * Applies article search results to the UI on the UI thread. When paging, it only notifies the
 * existing adapter that the data changed. For a fresh search it builds a new RequestListAdapter
 * over kbAdapterArrayList, schedules the layout animation, attaches the layout manager and the
 * adapter to the recycler view, and stops the swipe refresh. In both cases it then hides
 * pb_indicator and calls showLoading on the adapter.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListAdapter

import CustomComponent.CustomRecyclerView

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wang.avi.AVLoadingIndicatorView

internal class UpdateKbArticlesRunnable(private val handler: KbArticlesResultHandler) : Runnable {
    override fun run() {
        if (handler.loadMoreData) {
            // If kbArticleAdapter is null when paging, nothing is refreshed.
            handler.fragment.kbArticleAdapter?.notifyDataSetChanged()
        } else {
            handler.fragment.kbArticleAdapter = RequestListAdapter(
                handler.fragment.kbAdapterArrayList,
                handler.fragment.globalUser!!,
                handler.fragment.requireActivity(),
                handler.fragment.picasso,
                false,
                true
            )

            // The animation is scheduled before the adapter is set, so it plays on the recycler
            // view's next layout, which shows the new adapter's items.
            handler.fragment
                .requireView()
                .findViewById<View>(R.id.portalRecyclerViewLayout)
                ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                ?.scheduleLayoutAnimation()

            handler.fragment
                .requireView()
                .findViewById<View>(R.id.portalRecyclerViewLayout)
                ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                ?.layoutManager = handler.fragment.layoutManager

            handler.fragment
                .requireView()
                .findViewById<View>(R.id.portalRecyclerViewLayout)
                ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                ?.adapter = handler.fragment.kbArticleAdapter

            handler.fragment
                .requireView()
                .findViewById<View>(R.id.portalRecyclerViewLayout)
                ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
        }

        // Runs for both paging and fresh searches, after the adapter has been updated or replaced.
        handler.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
        handler.fragment.kbArticleAdapter?.showLoading()
    }
}
