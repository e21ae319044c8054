/*
 * After a successful push unregistration, this handler logs the event and records in the
 * myPreferences shared preferences that the device is no longer registered. When terminateUser is
 * set, it also overwrites the stored userInfo. Any exception raised while writing is logged in the
 * background together with the request URL.
 */
package Utils

import android.content.Context
import org.jetbrains.anko.doAsync

/**
 * Fuel success handler for [UtilsClass.unRegisterFromPushNotification].
 */
internal class UnregisterPushHandler(
    private val utilsClass: UtilsClass,
    private val logFile: LogFileClass,
    private val terminateUser: Boolean,
    private val url: String
) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        try {
            logFile.info(
                "unRegistered successfully from push notification"
            )

            val editor =
                utilsClass.context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
            editor.putBoolean(
                "isRegisteredToPushNotification",
                false
            )
            if (terminateUser) {
                editor.putString("userInfo", "")
            }
            // apply saves both changes together asynchronously, without blocking the calling
            // thread.
            editor.apply()
        } catch (e: Exception) {
            utilsClass.doAsync {
                UtilsClass.writeLogs(
                    utilsClass.context,
                    url,
                    "UtilsClass",
                    null,
                    false,
                    null,
                    e
                )
            }
        }
    }
}
