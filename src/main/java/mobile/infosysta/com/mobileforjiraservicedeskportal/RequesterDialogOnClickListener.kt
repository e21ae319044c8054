/*
 * Opens a requester filter dialog when the bound view is clicked, and picks its form from the
 * fragment's approvalsRequesterItem. If that item is non-empty, it shows a fixed single-choice
 * list and the pick goes to RequesterActionSelectedCallback. Otherwise it shows a custom list of
 * the fragment's requesterDialogItem, and both of that list's callbacks share one dialog holder.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListFilterCustomAdapter
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import kotlin.jvm.internal.Ref

internal class RequesterDialogOnClickListener(val fragment: RequestFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.approvalsRequesterItem != "") {
            // The context!! call throws if the fragment has no context, and the activity!! and
            // userInfoModel!! calls in the other branch throw the same way.
            val dialog = MaterialDialog(fragment.context!!)
            dialog.cornerRadius(10f)
            dialog.listItemsSingleChoice(R.array.approvalRequesterDialogItem,
                selection = RequesterActionSelectedCallback(this)

            )
            dialog.show()
        } else {
            // Shared holder so the selection callbacks can cancel the dialog
            val dialog = Ref.ObjectRef<MaterialDialog?>()
            dialog.element = null
            // The callbacks are given the holder itself, not the dialog, so they reach whatever
            // dialog sits in it when they run.
            dialog.element = MaterialDialog(fragment.context!!)
            dialog.element!!.cornerRadius(10f)
            dialog.element!!.title(R.string.selectAnItem)
            val list = fragment.requesterDialogItem
            // Fixed entries report a string index to RequesterSelectedCallback. Organisation rows
            // report a numeric id to OrgSelectedCallback.
            dialog.element!!.customListAdapter(
                RequestListFilterCustomAdapter(
                    list,
                    fragment.userInfoModel!!,
                    fragment.activity!!,
                    fragment.picasso,
                    RequesterSelectedCallback(this, dialog),
                    OrgSelectedCallback(this, dialog)
                )
            )
            dialog.element!!.show()
        }
    }
}
