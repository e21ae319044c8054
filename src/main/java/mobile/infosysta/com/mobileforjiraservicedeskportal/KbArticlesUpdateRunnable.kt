/*
 * Applies a knowledge-base article result to the fragment's list on the UI thread, after
 * RequestTypesKbArticlesCallback has rebuilt kbAdapterArrayList. A paging load only notifies the
 * existing adapter that the list grew. A fresh load builds a new RequestListAdapter and attaches
 * it with the fragment's layout manager. Both paths then hide the initial indicator and call
 * showLoading on the adapter.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListAdapter
import CustomComponent.CustomRecyclerView
import android.view.View
import com.wang.avi.AVLoadingIndicatorView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class KbArticlesUpdateRunnable(private val callback : RequestTypesKbArticlesCallback) : Runnable {
    override fun run() {
        if (callback.loadMoreData) {
            callback.fragment.kbArticleAdapter?.notifyDataSetChanged()
        }
        else {
            // globalUser!! and each view!! below throw if no user is set or the fragment's view is
            // gone when this runs.
            callback.fragment.kbArticleAdapter = RequestListAdapter(callback.fragment.kbAdapterArrayList, callback.fragment.globalUser!!,
                callback.fragment.requireActivity(), callback.fragment.picasso, false, true)
            // Each lookup is null-safe, so a layout missing the recycler view skips that step; the
            // swipe-refresh spinner is stopped only on a fresh load.
            callback.fragment.view!!.findViewById<View>(R.id.requestListRecyclerViewLayout)?.findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView)?.scheduleLayoutAnimation()
            callback.fragment.view!!.findViewById<View>(R.id.requestListRecyclerViewLayout)?.findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView)?.layoutManager = callback.fragment.layoutManager
            callback.fragment.view!!.findViewById<View>(R.id.requestListRecyclerViewLayout)?.findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView)?.adapter = callback.fragment.kbArticleAdapter
            callback.fragment.view!!.findViewById<View>(R.id.requestListRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(
                R.id.srl_swipeRefreshLayout)?.isRefreshing = false
        }
        callback.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_requestListIndicator)?.visibility = View.GONE
        callback.fragment.kbArticleAdapter?.showLoading()
    }
}
