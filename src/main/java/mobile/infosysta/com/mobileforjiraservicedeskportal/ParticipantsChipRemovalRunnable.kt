/*
 * Runs on the UI thread after a participant is removed. It stops the swipe-refresh spinner,
 * removes the chip from its container, and hides the chip section once no chips remain.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.flexbox.FlexboxLayout

class ParticipantsChipRemovalRunnable(val outer: ParticipantsChipRemovalAction) : Runnable {

    override fun run() {

        outer.outer.outer.fragment.requireView().findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)
            ?.isRefreshing = false

        outer.outer.outer.chipMainView?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
            ?.removeView(outer.outer.outer.chipView)

        // The count is taken after removeView, so removing the last chip leaves zero children and
        // hides the section.
        outer.outer.outer.chipMainView?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
            ?.let {
                if (it.childCount == 0) {
                    outer.outer.outer.chipMainView.visibility = View.GONE
                }
            }
    }
}
