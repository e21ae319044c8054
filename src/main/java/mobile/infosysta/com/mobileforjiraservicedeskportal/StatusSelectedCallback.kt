/*
 * Applies a status picked in the status dialog. It maps the index to a status value, shows the
 * tapped text and the loading indicator, and reloads from a cleared list.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Lambda

internal class StatusSelectedCallback(val listener: StatusDialogOnClickListener) : Lambda<Unit>(3), Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(
        dialog: MaterialDialog,
        index: Int,
        text: CharSequence
    ) {

        // Indices follow the order of R.array.statusDialogItems, where 0 maps to an empty status.
        // Other indices keep the previous status but still update the label and reload.
        if (index == 0) {
            listener.fragment.status = ""
        } else if (index == 1) {
            listener.fragment.status = "open"
        } else if (index == 2) {
            // For example, index 2 sets "closed", and the label takes the tapped item's text.
            listener.fragment.status = "closed"
        }

        listener.fragment.requireView().findViewById<TextView>(R.id.tv_status).text = text

        // The ?. covers a layout without the indicator.
        listener.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE

        listener.fragment.clearValues()
        listener.fragment.getRequests()
    }
}
