/*
 * Handles taps on the header action icon by opening ShowAnnouncements through
 * UtilsClass.fragmentTransactions, passing both strings of the runnable's announcementDetails
 * pair.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View

internal class AnnouncementIconClickListener(
        private val outer: AnnouncementsHeaderRunnable
) : View.OnClickListener {
    override fun onClick(view: View?) {
        UtilsClass.fragmentTransactions(outer.fragment.activity, ShowAnnouncements.newInstance(
                outer.announcementDetails.first,
                outer.announcementDetails.second
        ))
    }
}
