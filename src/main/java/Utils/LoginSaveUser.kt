/*
 * Replaces the stored user record. It deletes the matching row and then inserts the new one,
 * running inside a background task.
 */
package Utils

import Models.UserInfoModel
import org.jetbrains.anko.AnkoAsyncContext

class LoginSaveUser(
        private val db: UserInfoInterface,
        private val user: UserInfoModel
): Function1<AnkoAsyncContext<UtilsClass>, Unit>  {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        db.delete(user)
        db.insertUser(user)
    }

}
