/*
 * Hides the approval decision layout in the callback fragment's view when run, so hiding can be
 * posted as a Runnable.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class ApprovalHiddenRunnable(private val callback: ApprovalsDataCallback) : Runnable{
    override fun run() {
        callback.fragment.requireView().findViewById<ConstraintLayout>(R.id.cv_approvalDecision)!!.visibility = View.GONE
    }
}
