/*
 * Receives the request types and the article search result, then rebuilds the fragment's article
 * list through UtilsClass.buildKbArticlesAdapter. It turns paging off once the list holds
 * everything that was reported, and it posts the UI update to the UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import org.json.JSONObject

internal class KbArticlesResultHandler(
        internal val fragment: PortalsFragment,
        internal val loadMoreData: Boolean
) : (JSONObject, JSONObject) -> Unit {

    override fun invoke(requestsTypesForKbArticles: JSONObject, kbSearchResult: JSONObject) {
        // A fresh search starts from an empty list. When paging, the existing list is passed on
        // together with loadMoreData.
        if (!loadMoreData) {
            fragment.kbAdapterArrayList.clear()
        }
        fragment.kbAdapterArrayList = UtilsClass().buildKbArticlesAdapter(
                fragment.requireActivity(),
                requestsTypesForKbArticles,
                kbSearchResult,
                fragment.userInfoModel!!,
                fragment.kbAdapterArrayList,
                loadMoreData
        )

        // Paging stops once the list size, minus 2 and minus the request-type count, exceeds the
        // reported total. For example, size 20 with 3 request types gives 15, so a total of 14
        // stops paging and a total of 15 does not. A missing requestTypes array throws.
        if (fragment.kbAdapterArrayList.size - 2 - requestsTypesForKbArticles.optJSONArray("requestTypes")!!.length()
                > kbSearchResult.optInt("total", 0)) {
            fragment.loadMore = false
            fragment.activity?.runOnUiThread(HideKbLoadingRunnable(this))

        }
        // Posted after any HideKbLoadingRunnable, so the two run in that order.
        fragment.activity?.runOnUiThread(UpdateKbArticlesRunnable(this))
    }
}
