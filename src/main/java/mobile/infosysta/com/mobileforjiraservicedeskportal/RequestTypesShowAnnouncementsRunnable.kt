package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import android.widget.ImageView
import com.balysv.materialripple.MaterialRippleLayout

/**
 * Shows the announcements action in the header. The icon and its ripple both open
 * ShowAnnouncements with the pair's two values.
 */
internal class RequestTypesShowAnnouncementsRunnable(
    private val fragment: RequestTypesFragment,
    private val announcementDetails: Pair<*,*>
) : Runnable {

    override fun run() {
        // fragment.view must still exist when this runs, or !! throws NullPointerException.
        val headerContainer = fragment.view!!.findViewById<View>(R.id.header)
        val imageActionRipple = headerContainer.findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple)
        imageActionRipple.visibility = View.VISIBLE

        val headerContainer2 = fragment.view!!.findViewById<View>(R.id.header)
        val imageAction2 = headerContainer2.findViewById<ImageView>(R.id.iv_action)
        imageAction2.setImageResource(R.drawable.annoucements_icon)

        val headerContainer3 = fragment.view!!.findViewById<View>(R.id.header)
        val imageAction3 = headerContainer3.findViewById<ImageView>(R.id.iv_action)
        imageAction3.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // The casts run on tap, not at construction, so a non-String first or second
                // throws ClassCastException only then.
                val f = ShowAnnouncements.newInstance(
                    announcementDetails.first as String,
                    announcementDetails.second as String
                )
                UtilsClass.fragmentTransactions(fragment.activity, f)
            }
        })

        val headerContainer4 = fragment.view!!.findViewById<View>(R.id.header)
        val imageActionRipple4 = headerContainer4.findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple)
        // Uses the same handler as the icon, so tapping either view opens the screen.
        imageActionRipple4.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                val f = ShowAnnouncements.newInstance(
                    announcementDetails.first as String,
                    announcementDetails.second as String
                )
                UtilsClass.fragmentTransactions(fragment.activity, f)
            }
        })
    }
}
