/*
 * Second login stage. It is invoked with an earlier result, which it ignores, and POSTs a request
 * to the customer models endpoint for the "user" and "organisations" models, sending the cookie
 * saved in preferences. The reply goes to LoginResponseSuccess or LoginResponseFail, and both read
 * this object's activity, credentials and callbacks.
 */
package Utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Response
import org.json.JSONArray
import org.json.JSONObject

class LoginRequest(
        val utilsClass: UtilsClass,
        val activity: AppCompatActivity,
        val baseUrl: String,
        val userName: String,
        val password: String,
        val onLoginSuccess: () -> Unit,
        val onLoginException: () -> Unit,
        val onLoginModelFail: (Response) -> Unit
) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        // A fresh UtilsClass sends this request; the utilsClass field is kept for the later
        // background save in LoginUiUpdate.
        UtilsClass().doPromise(
                activityFragment = activity,
                headers = mapOf(
                        "Cookie" to activity.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("headerCookies", "")!!,
                        "Content-Type" to "application/json"
                ),
                fileName = "LoginActivity",
                url = "$baseUrl/rest/servicedesk/1/customer/models",
                method = "POST",
                dataBodyString = JSONObject().put("models",
                        JSONArray(arrayListOf(
                                "user",
                                "organisations"
                        ))
                ).toString()
        ).success(LoginResponseSuccess(this))
                .fail(LoginResponseFail(this))
    }
}
