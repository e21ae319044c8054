/*
 * On a search exception, stops paging at once, then posts the UI fallback to the main thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class RequestTypesKbSearchErrorCallback(val fragment: RequestTypesFragment, val searchQuery: String) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        fragment.loadMore = false
        fragment.activity?.runOnUiThread(KbSearchErrorRunnable(this))
    }

}
