/*
 * Anko async block that writes the given user model through UserInfoInterface.updateUser, and a
 * null model throws at the !!.
 */
package Utils

import Models.UserInfoModel
import org.jetbrains.anko.AnkoAsyncContext

internal class UserDataUpdater(private val db: UserInfoInterface, val userInfoModel: UserInfoModel?) :
    (AnkoAsyncContext<UtilsClass.Companion>) -> Unit
{
    override fun invoke(it: AnkoAsyncContext<UtilsClass.Companion>)
    {
        db.updateUser(userInfoModel!!)
    }
}
