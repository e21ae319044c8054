/*
 * Calls showLoading on the fragment's notification adapter, if one exists.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class AdapterLoadingRunnable(private val callback: GetNotificationsArrayCallback): Runnable {

    override fun run() {
        callback.fragment.notificationAdapter?.showLoading()
    }
}
