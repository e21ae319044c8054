/*
 * Handles a click on a request row. It makes sure the adapter has an InputFinishChecker, shows the
 * loading indicator, then asks UtilsClass for the row's details, passing three callbacks that each
 * hold this listener.
 */
package Adapters

import Utils.UtilsClass
import android.view.View

class DetailsClickListener internal constructor(val adapter: RequestAdapter, val position: Int) : View.OnClickListener {

    override fun onClick(view: View) {

        // The checker is created only while the adapter has none, so it stays bound to the first
        // row clicked, not the latest one.
        if (adapter.inputFinishChecker == null) {

            adapter.inputFinishChecker = InputFinishChecker(this)
        }

        adapter.showIndicator.invoke()

        val utilsClass = UtilsClass()
        utilsClass.getDetails(adapter.context, adapter.globalUser, adapter.requestItem!![position].portalId.toString(), adapter.requestItem!![position].issueKey, DetailsSuccessCallback(this), DetailsDataCallback(this), DetailsErrorCallback(this))


    }

}
