/*
 * Applies a request type picked in its dialog to the requests screen. It relabels the type, title
 * and requester fields and resets portal and status. It then sets the status, requester and
 * approvals state for the type, rebuilds the filter lists, closes the dialog through the shared
 * holder and reloads. Everything goes to listener.fragment and its view; requireView throws when
 * that view is gone.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomRecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class RequestTypeSelectedCallback(val listener: RequestTypeClickListener, val dialog:Ref.ObjectRef<MaterialDialog?>) : Lambda<Unit>(3), Function3<String, String, String, Unit> {
    /**
     * Changing the request type first resets the shared filters to defaults. Each branch then
     * overrides only what differs, and the filter lists are rebuilt before reloading.
     */
    override fun invoke(index: String, text: String, subTitle: String) {
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_requestsTypes).text = text
        // The screen title mirrors the chosen type's label.
        listener.fragment.requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text = text
        listener.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        // The service-desk filter label returns to any request type. The ?. skips layouts without
        // that view.
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_requestTypeServiceDesk)?.text = listener.fragment.getString(R.string.anyRequestType)
        // The default requester label, which branches "0", "2" and else replace.
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = listener.fragment.getString(R.string.createdByMe)
        // The portal filter always returns to 0 whenever the request type changes.
        listener.fragment.portalId = 0
        // The status label defaults to item 1 of statusDialogItems, which matches status "open" in
        // branches "1", "2" and else. Branch "0" keeps this label even though its status is "".
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_status).text =
            listener.fragment.resources.getStringArray(R.array.statusDialogItems)[1]

        // "0" is the approvals view: requester "APPROVER" with the status control hidden. Its
        // non-empty approvalsRequesterItem makes the requester dialog offer approval choices.
        when (index) {
            "0" -> {
                listener.fragment.status = ""
                // The approvals view works on its own requester value rather than the created-by
                // filters.
                listener.fragment.requester = "APPROVER"
                listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = listener.fragment.getString(R.string.waitingForApprovals)
                listener.fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility = View.GONE
                listener.fragment.approvalsRequesterItem = "myPending"

            }

            "1" -> {
                listener.fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility = View.VISIBLE
                // Only these branches force the list visible; branch "0" leaves its visibility as
                // it was.
                listener.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.visibility = View.VISIBLE
                listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = listener.fragment.getString(R.string.createdByMe)
                listener.fragment.approvalsRequesterItem = ""
                listener.fragment.status = "open"
                // An empty requester goes with the created-by-me label, as set just above.
                listener.fragment.requester = ""

            }
            "2" -> {
                listener.fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility = View.VISIBLE
                listener.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.visibility = View.VISIBLE
                listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = listener.fragment.getString(R.string.createdByAnyOne)
                listener.fragment.approvalsRequesterItem = ""
                listener.fragment.status = "open"
                // "all" pairs with the created-by-anyone label. RequesterSelectedCallback sets the
                // same value for its index "0".
                listener.fragment.requester = "all"
            }
            else -> {
                listener.fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mp_openStatusDialog).visibility = View.VISIBLE
                listener.fragment.requireView().findViewById<View>(R.id.requestRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.visibility = View.VISIBLE
                // Other types carry their label in text and their requester value in subTitle. For
                // example, a subTitle of "others" sets requester "others" and shows text as the
                // requester label.
                listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = text
                listener.fragment.approvalsRequesterItem = ""
                listener.fragment.status = "open"
                listener.fragment.requester = subTitle
            }
        }

        // populateFilterArrayLists refills these lists for the new type, so they are emptied
        // first.
        listener.fragment.dataRequestTypeServiceDesk.clear()
        listener.fragment.requesterDialogItem.clear()
        listener.fragment.titleHeaderRequestDialogItems.clear()
        listener.fragment.populateFilterArrayLists()

        // If the holder is empty, the safe call skips cancelling.
        dialog.element?.cancel()

        // Clears before fetching, in the same order as the other selection callbacks.
        listener.fragment.clearValues()
        listener.fragment.getRequests()
    }
}
