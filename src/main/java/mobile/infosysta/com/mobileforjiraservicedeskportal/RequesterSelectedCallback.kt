/*
 * Applies a choice from the requester dialog to the requests screen. It maps the index to a
 * requester filter and shows the tapped text and the loading indicator. It then closes the dialog
 * and reloads from a cleared list.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class RequesterSelectedCallback(val listener: RequesterDialogOnClickListener, val dialog: Ref.ObjectRef<MaterialDialog?>) : Lambda<Unit>(3),
    Function3<String, String, String, Unit> {
    override fun invoke(index: String, text: String, subTitle: String) {

        // The index arrives as a string, and "-1" selects all organisations. Any other unmatched
        // value leaves requester as it was but still relabels and reloads.
        if (index == "-1") {
            listener.fragment.requester = "all-orgs"
        } else if (index == "0") {
            listener.fragment.requester = "all"
        } else if (index == "1") {
            listener.fragment.requester = ""
        } else if (index == "2") {
            // For example, index "2" sets "others", and its tapped text becomes the requester
            // label below.
            listener.fragment.requester = "others"
        }
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = text

        // The ?. covers a layout without the indicator.
        listener.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE

        // The dialog is reached through the holder shared with the listener. If the holder is
        // empty, the safe call skips cancelling.
        dialog.element?.cancel()
        // The list is cleared before the reload is asked for.
        listener.fragment.clearValues()
        listener.fragment.getRequests()
    }

}
