/*
 * Runs on the UI thread after a failed article search. It hides the pb_indicator view, calls
 * showLoading on the article adapter and reapplies the stored search query to the portals
 * adapter's filter.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View

import com.wang.avi.AVLoadingIndicatorView

internal class KbArticlesErrorRunnable(private val handler: KbArticlesErrorHandler) : Runnable {
    override fun run() {
        handler.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
        handler.fragment.kbArticleAdapter?.showLoading()
        handler.fragment.adapter?.filter(handler.searchQuery)
    }
}
