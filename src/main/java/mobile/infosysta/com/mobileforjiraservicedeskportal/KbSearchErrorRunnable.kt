/*
 * After a failed knowledge-base search, hides the indicator, calls showLoading on the article
 * adapter, and filters the main adapter by the search query.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import com.wang.avi.AVLoadingIndicatorView

class KbSearchErrorRunnable(private val callback : RequestTypesKbSearchErrorCallback) : Runnable {
    override fun run() {
        callback.fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_requestListIndicator)?.visibility = View.GONE
        callback.fragment.kbArticleAdapter?.showLoading()
        callback.fragment.adapter?.filter(callback.searchQuery)
    }
}
