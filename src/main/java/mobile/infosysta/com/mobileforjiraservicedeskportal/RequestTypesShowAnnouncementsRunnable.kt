/*
 * Shows an announcements action in the fragment's header. When run, it makes the header's ripple
 * container visible, sets the announcements icon, and gives both the icon and the ripple the same
 * click handler, which opens ShowAnnouncements built from the pair's two values.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import android.widget.ImageView
import com.balysv.materialripple.MaterialRippleLayout

internal class RequestTypesShowAnnouncementsRunnable(
    private val fragment: RequestTypesFragment,
    private val announcementDetails: Pair<*,*>
) : Runnable {

    /**
     * Needs fragment.view to be non-null when it runs, or the !! throws.
     */
    override fun run() {
        fragment.view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).visibility = View.VISIBLE

        fragment.view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.annoucements_icon)

        fragment.view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // Both pair elements must be Strings; otherwise these casts throw on click, not at
                // construction.
                UtilsClass.fragmentTransactions(fragment.activity, ShowAnnouncements.newInstance(
                    announcementDetails.first as String,
                    announcementDetails.second as String
                ))
            }
        })

        // Repeats the icon's handler, so a tap on either view opens the same screen.
        fragment.view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                UtilsClass.fragmentTransactions(fragment.activity, ShowAnnouncements.newInstance(
                    announcementDetails.first as String,
                    announcementDetails.second as String
                ))
            }
        })
    }
}
