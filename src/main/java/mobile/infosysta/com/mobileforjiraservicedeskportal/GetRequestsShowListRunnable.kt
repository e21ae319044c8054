/*
 * Puts the request list on screen after a page of requests is loaded, working on the fragment held
 * by outer. For a further page it refreshes the attached adapter. Otherwise it builds a new
 * RequestAdapter over dataForList and attaches it. Both paths then hide the loading indicators and
 * show the empty state when the list holds nothing. Every lookup goes through requireView, so the
 * fragment's view must exist when this runs.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestAdapter

import CustomComponent.CustomRecyclerView

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

import kotlin.jvm.internal.Ref

internal class GetRequestsShowListRunnable(
    val outer: GetRequestsSuccessHandler,
    val isLastPage: Ref.BooleanRef
) : Runnable {
    /**
     * It changes views, so it has to be posted to the UI thread.
     */
    override fun run() {

        // Content is shown first; the empty-list check near the end switches back to the empty
        // view.
        outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<ProgressConstraintLayout>(
            R.id.prl_emptyState
        ).showContent()
        // A load-more reuses the existing adapter; otherwise the adapter is rebuilt and
        // reattached.
        if (outer.loadMoreData) {
            // Only the adapter is told of the change. A further page gets no new layout manager,
            // no animation and no tablet selection, and the adapter keeps the last-page flag it
            // was built with.
            outer.fragment.requestAdapter?.notifyDataSetChanged()
        } else {
            // Scheduled before the adapter is set, so the animation runs on the next layout of the
            // new items.
            outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
            outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                ?.layoutManager = outer.fragment.layout
            // The tablet selection is given the list before the new adapter exists, so both work
            // from the same dataForList.
            outer.fragment.tabletFirstItemSelected(outer.fragment.dataForList)
            // isLastPage.element is read once, at construction. Each !! throws if that fragment
            // field is null.
            outer.fragment.requestAdapter =
                RequestAdapter(
                    outer.fragment.dataForList,
                    outer.fragment.userInfoModel!!,
                    outer.fragment.activity!!,
                    isLastPage.element,
                    outer.fragment.db,
                    outer.fragment.picasso!!,
                    outer.fragment.globalUser!!,
                    {
                        // First callback shows the spinner and reloads the list; the other two
                        // only show or hide the spinner.
                        outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                            ?.isRefreshing = true
                        //can refresh the list now
                        outer.fragment.refreshRequestList()
                    },
                    {
                        outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                            ?.isRefreshing = true
                    }
                    ,
                    {
                        outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                            ?.isRefreshing = false
                    }
                )
            // The adapter is attached after it is stored on the fragment, so later load-more runs
            // and the showLoading call below reach this same instance.
            outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
                ?.adapter = outer.fragment.requestAdapter
        }
        // Runs on both paths, so the loading indicator and the spinner always end hidden.
        outer.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility =
            View.GONE
        outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
        // An empty list replaces the content shown at the top with the empty-state view.
        if (outer.fragment.dataForList.size == 0) {
            // Example: a first page of 0 items shows content, builds the adapter, hides the
            // indicators, then ends on the empty view with the no-requests image, title and
            // message. A page of 5 items ends on content.
            outer.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                .findViewById<ProgressConstraintLayout>(R.id.prl_emptyState).showEmpty(
                    R.drawable.no_service_desk_requests,
                    outer.fragment.getString(R.string.noDataRequestTitle),
                    outer.fragment.getString(R.string.noRequestTypes)
                )
        }
        // This call comes last, after the adapter may have been replaced, so it reaches the
        // current one. It is skipped when no adapter is set.
        outer.fragment.requestAdapter?.showLoading()
    }
}
