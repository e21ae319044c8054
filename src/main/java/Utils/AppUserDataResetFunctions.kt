/*
 * Sign-out helper that clears the push-registration and logged-in flags in the app's private
 * preferences and then asks the application object to drop its data.
 */
package Utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

class AppUserDataResetFunctions {
    /**
     * Runs once the site has unregistered this device from push notifications on sign-out: the
     * device counts as unregistered and logged out, and the session and every stored user are
     * dropped, since the table holds no user but the signed-in one.
     */
    fun logoutCurrentOrAllUsers(activity: AppCompatActivity) {
        // Both flags go in one edit. apply() writes them to disk in the background, so this
        // returns at once.
        activity.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isRegisteredToPushNotification", false)
            .putBoolean("isLoggedUser", false)
            .apply()
        (activity.application as GlobalVariableClass).clearData()
    }
}
