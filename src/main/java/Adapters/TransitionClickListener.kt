/*
 * Handles a click on a row's transition control. It opens UtilsClass's transition dialog for the
 * row's issue key, passing a callback that keeps this listener, and with it the adapter and view
 * holder.
 */
package Adapters

import Utils.UtilsClass
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TransitionClickListener internal constructor(val adapter: RequestAdapter, val position: Int, val holder: RecyclerView.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {

        val utilsClass= UtilsClass()
        utilsClass.transitionDialog(adapter.context!!, adapter.userInfoModel!!, adapter.requestItem!![position].issueKey, TransitionDialogCallback(this))
    }


}
