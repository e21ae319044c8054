/*
 * Finishes a successful login on the UI thread. It hides the keyboard and marks the user as logged
 * in. It then parses the user object from the models reply and builds a UserInfoModel. That model
 * is saved, and the licence and push steps run in the background. Finally it copies the
 * credentials to the application object and calls onLoginSuccess.
 */
package Utils

import Models.UserInfoModel
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.room.Room
import com.github.kittinunf.fuel.core.Response
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class LoginUiUpdate(
        val success: LoginResponseSuccess,
        private val result: Any
        ) : Runnable {
    override fun run() {
        val imm = success.request.activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When no view has focus, currentFocus is null and a null token is passed.
        imm.hideSoftInputFromWindow(success.request.activity.currentFocus?.windowToken, 0)

        success.request.activity.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().let {
            it.putBoolean("isLoggedUser",true)
            it.apply()
        }

        // Builds a Room database named user_info on every run and uses only its user DAO.
        val uii = Room.databaseBuilder(
                success.request.activity,
                AppDatabase::class.java,
                "user_info"
        ).build().userDao()

        // The reply must contain a "user" object. Otherwise the login ends through
        // onLoginException.
        val userData = JSONObject(String((result as Response).data)).optJSONObject("user")
                ?: return success.request.onLoginException()

        // accountId and userKey become empty strings when the reply's user object lacks them.
        val user = UserInfoModel(
                emailAddress = success.request.userName,
                baseUrl = success.request.baseUrl,
                password = success.request.password,
                Authentication = 1,
                headerCookies = success.request.activity.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("headerCookies","")!!,
                isCloud = (success.request.baseUrl.indexOf("atlassian.net") !=-1),
                accountId = userData.optString("accountId",""),
                userKey =  userData.optString("key","")
        )
        // One doAsync task, so the licence check reads the stored user only after it is saved.
        success.request.utilsClass.doAsync { LoginSaveUser(uii, user)(this); LoginNotify(this@LoginUiUpdate, user, uii)(this) }

        (success.request.activity.application as GlobalVariableClass).let {
            // The application object keeps the same values as the saved user. These assignments
            // run right away and do not wait for the background save.
            it.userAuthentication = user.Authentication
            it.baseUrl = success.request.baseUrl
            it.isCloud = (success.request.baseUrl.indexOf("atlassian.net") !=-1)
            it.userName = success.request.userName
            it.userPassword = success.request.password
        }

        // Called on the UI thread, usually before the background save has finished.
        success.request.onLoginSuccess()
    }
}
