/*
 * Calls showLoading on the fragment's article adapter, if one exists, when run.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class HideKbLoadingRunnable(private val handler: KbArticlesResultHandler) : Runnable {
    override fun run() {
        handler.fragment.kbArticleAdapter?.showLoading()
    }
}
