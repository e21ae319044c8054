/*
 * On click, opens a rounded dialog listing the fragment's service desk request types. On a pick it
 * writes the chosen ids into the fragment, shows the chosen name and the loading indicator, closes
 * the dialog and reloads requests. The dialog is stored in a holder passed in from outside, which
 * both selection lambdas read in order to cancel it. The first lambda receives a portal id as text
 * and zeroes the request type; the second sets the request type and portal ids together.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListFilterCustomAdapter
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import com.wang.avi.AVLoadingIndicatorView
import kotlin.jvm.internal.Ref

class ServiceRequestClickListener(
    private val fragment: RequestFragment,
    private val dialogRef: Ref.ObjectRef<MaterialDialog?>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialogRef.element = MaterialDialog(fragment.context!!).apply {
            cornerRadius(10f)
            title(R.string.selectAnItem)
            customListAdapter(
                RequestListFilterCustomAdapter(
                    fragment.dataRequestTypeServiceDesk,
                    fragment.userInfoModel!!,
                    fragment.activity!!,
                    fragment.picasso,
                    { portalId, typeName, _ ->
                        fragment.portalId = if (portalId == "0") {
                            0
                        } else { portalId.toInt() }
                        // Clears any request type kept from an earlier pick.
                        fragment.requestTypeId = 0

                        fragment.view!!.findViewById<TextView>(R.id.tv_requestTypeServiceDesk).text = typeName
                        fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility =
                            View.VISIBLE
                        // The safe call skips cancelling if the holder is still empty; the
                        // fragment's values are cleared before the new request load starts.
                        dialogRef.element?.cancel()
                        fragment.clearValues()
                        fragment.getRequests()
                    },
                    { requestTypeId, typeName, portalId ->
                        fragment.requestTypeId = requestTypeId
                        fragment.portalId = portalId

                        fragment.view!!.findViewById<TextView>(R.id.tv_requestTypeServiceDesk).text = typeName
                        fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility =
                            View.VISIBLE
                        dialogRef.element?.cancel()
                        fragment.clearValues()
                        fragment.getRequests()
                    }
                )
            )
            show()
        }
    }
}
