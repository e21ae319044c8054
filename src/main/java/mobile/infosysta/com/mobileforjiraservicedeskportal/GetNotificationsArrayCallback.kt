/*
 * Turns one page of notifications, delivered as a JSONArray, into NotificationModel entries in the
 * fragment's shared notifications list, then posts UI runnables to show the result. showMoreData
 * decides whether the page is appended to the list or replaces it. An empty page while no
 * notifications are held shows the empty state instead. The fragment's loadMore flag is set on the
 * UI thread from the page size, and any exception while reading the page is logged and ends in
 * ErrorStateRunnable; every runnable gets this callback to reach the fragment and showMoreData.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.NotificationModel
import Utils.LogFileClass
import Utils.UtilsClass
import org.json.JSONArray

class GetNotificationsArrayCallback(val fragment: NotificationFragment, val showMoreData: Boolean): (Any) -> Unit {

    override fun invoke(it: Any) {
        // An empty page was the last one; after any other a scroll may ask for the next.
        val more = (it as? JSONArray)?.length() != 0
        fragment.activity?.runOnUiThread { fragment.loadMore = more }
        try {
            // A non-array argument still sets more to true above, since null differs from 0, but
            // this cast then throws ClassCastException and ends in the catch.
            if ((it as JSONArray).length() == 0) {
                if (fragment.notifications.size == 0) {
                    fragment.activity!!.runOnUiThread(
                        ShowEmptyStateRunnable(
                            this
                        )
                    )
                } else {
                    // Here the page is empty but notifications are held, so the loop below adds
                    // nothing and ShowNotificationsRunnable redraws whatever the list holds after
                    // the optional clear.
                    if (!showMoreData) {
                        fragment.notifications.clear()

                        fragment.activity?.runOnUiThread(
                            AdapterLoadingRunnable(
                                this
                            )
                        )
                    }

                    // Missing fields become empty strings through optString, but an element that
                    // is not an object makes getJSONObject throw, which ends in the catch.
                    for (counter in 0 until it.length()) {
                        val notificationObject = it.getJSONObject(counter)

                        with(fragment.notifications) {
                            add(
                                NotificationModel(
                                    notificationObject.optString("issueKey", ""),
                                    notificationObject.optString("notificationTitle", ""),
                                    notificationObject.optString("notificationMessage", ""),
                                    notificationObject.optString("notificationDate", ""),
                                    notificationObject.optString("actionMakerAvatarUrl", ""),
                                    false,
                                    notificationObject.optString("portalId", "")
                                )
                            )
                        }
                    }

                    fragment.activity!!.runOnUiThread(
                        ShowNotificationsRunnable(
                            this
                        )
                    )
                }
            } else {
                // A refresh replaces the list and a showMoreData page appends: with 20 held and a
                // page of 10, the list ends at 10 or at 30.
                if (!showMoreData) {
                    fragment.notifications.clear()

                    fragment.activity?.runOnUiThread(
                        AdapterLoadingRunnable(
                            this
                        )
                    )
                }

                for (counter in 0 until it.length()) {
                    val notificationObject = it.getJSONObject(counter)

                    with(fragment.notifications) {
                        add(
                            NotificationModel(
                                notificationObject.optString("issueKey", ""),
                                notificationObject.optString("notificationTitle", ""),
                                notificationObject.optString("notificationMessage", ""),
                                notificationObject.optString("notificationDate", ""),
                                notificationObject.optString("actionMakerAvatarUrl", ""),
                                false,
                                notificationObject.optString("portalId", "")
                            )
                        )
                    }
                }

                fragment.activity!!.runOnUiThread(
                    ShowNotificationsRunnable(
                        this
                    )
                )
            }
        } catch (e: Exception) {
            UtilsClass.writeLogs(
                fragment.activity,
                "",
                "getNotifications",
                null,
                false,
                null,
                e
            )

            // activity!! throws if the fragment has lost its activity, and that exception escapes
            // the catch.
            LogFileClass(fragment.activity!!).run {
                error("======> getNotifications Exception")
                exception(e)
                error("======> getNotifications Exception")
            }

            fragment.activity?.runOnUiThread(
                ErrorStateRunnable(
                    this
                )
            )
        }
    }
}
