/*
 * On click, opens a rounded dialog listing the fragment's header request items, giving
 * RequestTypeSelectedCallback this listener and a holder for the dialog.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListFilterCustomAdapter
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import kotlin.jvm.internal.Ref

class RequestTypeClickListener(
    val fragment: RequestFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The holder exists before the dialog so it can be handed to the callback; it only
        // receives the dialog once apply returns.
        val mDialog = Ref.ObjectRef<MaterialDialog?>()
        // Throws if the fragment has no context or activity, or userInfoModel is null.
        mDialog.element = MaterialDialog(fragment.context!!).apply {
            cornerRadius(10f)
            title(R.string.selectAnItem)
            customListAdapter(
                RequestListFilterCustomAdapter(
                    fragment.titleHeaderRequestDialogItems,
                    fragment.userInfoModel!!,
                    fragment.activity!!,
                    fragment.picasso,
                    RequestTypeSelectedCallback(this@RequestTypeClickListener, mDialog)
                )
            )
            show()
        }
    }
}
