/*
 * Handles a successful push registration. It records the success in the log and saves a true
 * "isRegisteredToPushNotification" flag in the private "myPreferences" store. If saving fails, the
 * url and the exception are written to the logs on a background thread.
 */
package Utils

import android.content.Context
import android.content.SharedPreferences
import org.jetbrains.anko.doAsync

internal class RegisterPushSuccessHandler(
    val utils: UtilsClass,
    private val logFile: LogFileClass,
    val url: String
): (Any) -> Unit {

    override fun invoke(data: Any) {
        try {
            logFile.info("Registered successfully to push notification")
            val editor: SharedPreferences.Editor =
                utils.context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
            editor.putBoolean("isRegisteredToPushNotification", true)
            // apply writes to disk asynchronously and does not report failure.
            editor.apply()
        } catch (e: Exception) {
            utils.doAsync {
                UtilsClass.writeLogs(utils.context, url, "UtilsClass", null, false, null, e)
            }
        }
    }
}
