/*
 * Runs after the licence check passes: opens TransitionCommentFragment for the chosen transition
 * and id, handing it a completion block.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.TransitionModel
import Utils.UtilsClass
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class TransitionDialogAction(private val owner: TransitionDialogCallback,
                             private val transitionData: TransitionModel,
                             private val id: String): () -> Unit {

    override fun invoke() {
        // The completion block first turns on the refresh spinner, then reloads the comment
        // fragment and the details screen.
        UtilsClass.fragmentTransactions(owner.fragment.activity, TransitionCommentFragment.newInstance(transitionData, id) {
            //show loader to the user
            owner.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).
                isRefreshing = true
            owner.fragment.refreshCommentFragment()
            owner.fragment.refreshDetailsScreen()
        })
    }
}
