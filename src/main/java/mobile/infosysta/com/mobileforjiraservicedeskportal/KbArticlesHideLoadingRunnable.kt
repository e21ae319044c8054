/*
 * Posted once paging ends; calls showLoading on the fragment's knowledge-base article adapter, if
 * one exists.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class KbArticlesHideLoadingRunnable(private val callback : RequestTypesKbArticlesCallback) : Runnable {
    override fun run() {
        callback.fragment.kbArticleAdapter?.showLoading()
    }
}
