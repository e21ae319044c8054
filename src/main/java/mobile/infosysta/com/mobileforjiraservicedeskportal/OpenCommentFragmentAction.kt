/*
 * Opens the comment screen for the fragment's issue. The callback it hands over sets the tab to
 * refreshing and reloads its activity stream.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class OpenCommentFragmentAction(private val fragment: DetailsCommentTabFragment) {

    operator fun invoke() {
        // A null activity, issueId or portalId makes the !! throw before the comment screen opens.
        UtilsClass.fragmentTransactions(fragment.activity!!, CommentFragment.newInstance(this.fragment.issueId!!, this.fragment.portalId?.toInt()!!) {

            this.fragment.activity?.runOnUiThread {
                this.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = true
            }

            this.fragment.refreshActivityStreamDetailsScreen()
        })
    }
}
