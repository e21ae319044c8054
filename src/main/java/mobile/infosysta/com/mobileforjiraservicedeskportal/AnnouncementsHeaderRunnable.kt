/*
 * Shows the announcements action in the portals fragment's header and makes both the icon and its
 * ripple wrapper open the announcements screen with the given pair of strings. As a Runnable it
 * relies on its caller to run it on the UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.ImageView
import com.balysv.materialripple.MaterialRippleLayout
import kotlin.Pair

internal class AnnouncementsHeaderRunnable(
        internal val fragment: PortalsFragment,
        internal val announcementDetails: Pair<String, String>
) : Runnable {
    override fun run() {
        // Needs the fragment's view to exist, and the header is looked up again for each step.
        fragment.view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).visibility = View.VISIBLE

        fragment.view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.annoucements_icon)
        // Both listeners keep this runnable and read the fragment and the pair from it at tap
        // time.
        fragment.view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).setOnClickListener(
                AnnouncementIconClickListener(this@AnnouncementsHeaderRunnable)
        )
        fragment.view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).setOnClickListener(
                AnnouncementRippleClickListener(this@AnnouncementsHeaderRunnable)
        )
    }
}
