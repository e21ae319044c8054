/*
 * Handles a choice in the requester dialog. It writes the chosen text to the requester label and
 * shows the loading indicator. Index 0 selects "myPending" and index 1 "myApproval"; any other
 * index leaves approvalsRequesterItem unchanged. It then calls clearValues before getRequests, so
 * the next fetch uses the new selection.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView

internal class RequesterActionSelectedCallback(
    private val handler: RequesterDialogOnClickListener
) : (MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        handler.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = text
        handler.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        when (index) {
            0 -> {
                handler.fragment.approvalsRequesterItem = "myPending"
            }
            1 -> {
                handler.fragment.approvalsRequesterItem = "myApproval"
            }
        }
        handler.fragment.clearValues()
        handler.fragment.getRequests()
    }
}
