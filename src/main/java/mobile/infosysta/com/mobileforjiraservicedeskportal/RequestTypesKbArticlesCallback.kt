package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import org.json.JSONObject

/**
 * Receives request types plus a KB search result; loadMoreData decides whether results append to
 * the list or replace it.
 */
class RequestTypesKbArticlesCallback(val fragment: RequestTypesFragment, val loadMoreData: Boolean) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(requestsTypesForKbArticles: JSONObject, kbSearchResult: JSONObject) {
        // A fresh search clears the list first, so old articles are not mixed into the new
        // results.
        if (!loadMoreData)
            fragment.kbAdapterArrayList.clear()
        fragment.kbAdapterArrayList = UtilsClass().buildKbArticlesAdapter(fragment.requireActivity(),
            requestsTypesForKbArticles, kbSearchResult, fragment.userInfoModel!!,
            fragment.kbAdapterArrayList, loadMoreData)
        //stop loading more once every search result is listed
        if ((fragment.kbAdapterArrayList.size - 2) - requestsTypesForKbArticles.optJSONArray("requestTypes")!!.length() > kbSearchResult.optInt("total")) {
            // Stops paging once listed articles exceed total: 12 entries, 2 fixed, 3 request types
            // leaves 7, above a total of 6.
            fragment.loadMore = false
            fragment.activity?.runOnUiThread(KbArticlesHideLoadingRunnable(this))
        } else {
            // More results remain: paging opens again on the UI thread, where the list reads it.
            fragment.activity?.runOnUiThread { fragment.loadMore = true }
        }
        fragment.activity?.runOnUiThread(KbArticlesUpdateRunnable(this))
    }

}
