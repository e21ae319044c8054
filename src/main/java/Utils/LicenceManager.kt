/*
 * Decides from one stored preference whether a screen may go on. A missing isValidAddOn key reads
 * as false, so a device that never stored it gets the expired-licence alert.
 */
package Utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.wang.avi.AVLoadingIndicatorView

class LicenceManager {
    /**
     * Checks the licence state the last licence call stored. When the add-on is not marked valid,
     * the spinner stops and the expired-licence alert is shown on the UI thread, and true is
     * returned so the caller shows nothing else. Returns false when the licence is valid.
     */
    fun licErrorMessage(activity: FragmentActivity, indicator: AVLoadingIndicatorView): Boolean {
        if (activity.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getBoolean("isValidAddOn", false)) {
            return false
        }
        activity.runOnUiThread {
            indicator.smoothToHide()
            // The cast throws when the activity is not an AppCompatActivity, and it does so inside
            // the posted UI task.
            UtilsClass.checkLicenceErrorChecker("licenseExpired", activity as AppCompatActivity)
        }
        return true
    }
}
