/*
 * Opens a TransitionCommentFragment for the given transition and id. When the fragment reports
 * completion, the row's status label is set to the transition name and the adapter refreshes.
 */
package Adapters

import Models.TransitionModel
import Utils.UtilsClass
import androidx.recyclerview.widget.RecyclerView
import mobile.infosysta.com.mobileforjiraservicedeskportal.TransitionCommentFragment

/**
 * Opens the transition comment screen and updates the status once the transition is done.
 */
internal class RequestTransitionAction(private val adapter: RequestAdapter, private val holder: RecyclerView.ViewHolder, private val transitionData: TransitionModel, private val id: String): () -> Unit {
    override fun invoke() {
        // The completion callback casts holder to RequestHolder, so only such holders may be
        // passed in.
        UtilsClass.fragmentTransactions(
            adapter.context,
            TransitionCommentFragment.newInstance(transitionData, id) {
                (holder as RequestAdapter.RequestHolder).requestStatus.text = transitionData.transitionName
                adapter.onRefresh()
            }
        )
    }
}
