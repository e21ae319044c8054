/*
 * Handles taps on the ripple layout around the header action icon, opening ShowAnnouncements with
 * the same two announcement strings as the icon listener.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View

internal class AnnouncementRippleClickListener(
        private val outer: AnnouncementsHeaderRunnable
) : View.OnClickListener {
    override fun onClick(view: View?) {
        UtilsClass.fragmentTransactions(outer.fragment.activity, ShowAnnouncements.newInstance(
                outer.announcementDetails.first,
                outer.announcementDetails.second
        ))
    }
}
