/*
 * Displays the fragment's notifications on the UI thread after GetNotificationsArrayCallback has
 * filled the list. An appended page only notifies the existing adapter. A first page or refresh
 * selects the first item, restarts the layout animation and attaches a new NotificationAdapter.
 * Both paths then stop the spinners, record refreshNotifications as false, broadcast
 * REQUEST_PROCESSED and call showLoading.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.NotificationAdapter
import CustomComponent.CustomRecyclerView
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

class ShowNotificationsRunnable(private val callback: GetNotificationsArrayCallback): Runnable {

    override fun run() {
        callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<ProgressConstraintLayout>(
            R.id.prl_emptyState).showContent()

        if (callback.showMoreData) {
            // This redraws through the adapter built on an earlier refresh; if no adapter exists
            // yet, nothing is redrawn.
            callback.fragment.notificationAdapter?.notifyDataSetChanged()
        } else {
            callback.fragment.tabletFirstItemSelected(callback.fragment.notifications)
            callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView)?.scheduleLayoutAnimation()
            callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView)?.layoutManager = callback.fragment.layout
            // userInfoModel and activity must be non-null here, or !! throws.
            callback.fragment.notificationAdapter = NotificationAdapter(callback.fragment.notifications, callback.fragment.userInfoModel!!, callback.fragment.activity!!, callback.fragment.picasso)
            callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<CustomRecyclerView>(
                R.id.rv_recyclerView)?.adapter = callback.fragment.notificationAdapter
        }

        callback.fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_notificationsIndicator)?.visibility = View.GONE
        callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(
            R.id.srl_swipeRefreshLayout)?.isRefreshing = false

        // apply saves the flag to disk asynchronously, but later reads in this process already see
        // false.
        callback.fragment.activity!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putBoolean("refreshNotifications", false).apply()

        // LocalBroadcastManager delivers this only to receivers in this app's process that are
        // registered for REQUEST_PROCESSED.
        LocalBroadcastManager.getInstance(callback.fragment.activity!!).sendBroadcast(Intent("REQUEST_PROCESSED"))

        callback.fragment.notificationAdapter?.showLoading()
    }
}
