/*
 * Handles a failed article search: it clears the fragment's loadMore flag and posts
 * KbArticlesErrorRunnable to the UI thread. The exception itself is not used.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class KbArticlesErrorHandler(
    internal val fragment: PortalsFragment,
    internal val searchQuery: String
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        fragment.loadMore = false
        // Nothing is posted if the fragment has no activity.
        fragment.activity?.runOnUiThread(KbArticlesErrorRunnable(this))
    }
}
