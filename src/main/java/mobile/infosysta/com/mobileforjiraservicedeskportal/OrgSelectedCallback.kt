/*
 * Applies an organisation picked in the requester dialog to the requests list. It sets the
 * organisation requester filter and shows the chosen name and the loading indicator. It then
 * closes the dialog and reloads from a cleared list.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class OrgSelectedCallback(val listener: RequesterDialogOnClickListener, val dialog: Ref.ObjectRef<MaterialDialog?>) : Lambda<Unit>(3),
    Function3<Int, String, Int, Unit> {
    override fun invoke(orgId: Int, text: String, subTitle: Int) {
        // The requester filter is "org-" plus the id, so orgId 12 gives "org-12". subTitle is
        // ignored.
        listener.fragment.requester = "org-${orgId}"
        // requireView throws if the fragment's view is gone by the time the pick arrives; the ?.
        // on the indicator only covers a layout without it.
        listener.fragment.requireView().findViewById<TextView>(R.id.tv_requester).text = text
        listener.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        // This follows the same order as the other selection callbacks: close the dialog, clear
        // the values, then fetch.
        dialog.element?.cancel()
        listener.fragment.clearValues()
        listener.fragment.getRequests()
    }

}
