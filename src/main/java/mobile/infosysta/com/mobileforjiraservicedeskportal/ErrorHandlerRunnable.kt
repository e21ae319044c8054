/*
 * Passes a notifications response whose body did not parse as a JSON object to
 * UtilsClass.errorHandler, along with the activity, the current notification count, the
 * empty-state layout and the application object. GetNotificationsResponseCallback posts it to the
 * UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Response
import com.vlonjatg.progressactivity.ProgressConstraintLayout

class ErrorHandlerRunnable(private val callback: GetNotificationsResponseCallback, private val response: Response): Runnable {

    /**
     * This throws unless the fragment has a view, its activity is an AppCompatActivity and the
     * application is a GlobalVariableClass.
     */
    override fun run() {
        // Retries the request through the same callback when the error handler asks for it
        UtilsClass.errorHandler(callback.fragment.activity as AppCompatActivity, callback.fragment.notifications.size, "getRequests", response, callback.fragment.requireView().findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<ProgressConstraintLayout>(
            R.id.prl_emptyState), callback.fragment.activity!!.application as GlobalVariableClass) { callback.fragment.getNotifications(callback.showMoreData) }
    }
}
