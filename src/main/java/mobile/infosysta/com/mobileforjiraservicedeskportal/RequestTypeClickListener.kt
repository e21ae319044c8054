package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListFilterCustomAdapter
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import com.wang.avi.AVLoadingIndicatorView

class RequestTypeClickListener(
    private val fragment: RequestFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Declared before it is assigned so the selection callback below can cancel the dialog it
        // belongs to. The callback only runs after show(), when mDialog is already set.
        var mDialog: MaterialDialog? = null
        mDialog = MaterialDialog(fragment.context!!).apply {
            cornerRadius(10f)
            title(R.string.selectAnItem)
            customListAdapter(
                RequestListFilterCustomAdapter(
                    fragment.titleHeaderRequestDialogItems,
                    fragment.userInfoModel!!,
                    fragment.activity!!,
                    fragment.picasso,
                    { requestTypeId, typeName, portalId ->
                        fragment.requestTypeId = requestTypeId.toInt()
                        fragment.portalId = portalId.toInt()
                        // view!! throws if the fragment's view is gone; only the indicator lookup
                        // tolerates a missing view.
                        fragment.view!!.findViewById<TextView>(R.id.tv_requestTypeServiceDesk).text = typeName
                        fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility =
                            View.VISIBLE
                        mDialog?.cancel()
                        fragment.clearValues()
                        fragment.getRequests()
                    }
                )
            )
            show()
        }
    }
}
