/*
 * Background step that runs after the user is saved. It checks the licence against the stored user
 * and, when notifications are enabled, registers that user's key and account id for push
 * notifications.
 */
package Utils

import Models.UserInfoModel
import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext

class LoginNotify(
        private val loginUi: LoginUiUpdate,
        private val user: UserInfoModel,
        private val db: UserInfoInterface
): Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        val u = UtilsClass(loginUi.success.request.activity)
        u.checkLicence({
            // The preference defaults to true, so registration happens unless false has been
            // stored.
            if (loginUi.success.request.activity.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getBoolean("isNotificationChecked", true)) {
                UtilsClass(loginUi.success.request.activity).registerToPushNotification(user.userKey, user.accountId, db.user)
            }
        }, userInfoModel = db.user, db = db)
    }
}
