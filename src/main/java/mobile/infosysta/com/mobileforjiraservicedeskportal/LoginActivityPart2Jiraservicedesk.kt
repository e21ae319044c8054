/*
 * Turns the cookies of the 302 login answer into a stored Cookie header, then runs LoginRequest
 * with the passed site, user name and password, and closes on every outcome. The extras orgURL,
 * specialCookie, userName and pass each become "" when missing. The preference is written before
 * LoginRequest starts, so the user request can find the cookies.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.LoginRequest
import Utils.UtilsClass
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Second step of the form login, started when the login form answers 302. It keeps the session
 * cookies of that answer, then fetches the user with them and stores the session (LoginRequest),
 * and closes; the screen that started it carries on to the dashboard.
 */
class LoginActivityPart2Jiraservicedesk : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val baseUrl = intent.getStringExtra("orgURL") ?: ""
        getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
            .putString("headerCookies", sessionCookies(intent.getStringExtra("specialCookie") ?: ""))
            .apply()

        // All three outcomes end the activity; the last one logs the status code first.
        // invoke(Unit) starts the request at once.
        LoginRequest(
            UtilsClass(this),
            this,
            baseUrl,
            intent.getStringExtra("userName") ?: "",
            intent.getStringExtra("pass") ?: "",
            { finish() },
            { finish() },
            { response ->
                LogFileClass(this).error("======> LoginActivityPart2 user request failed: ${response.statusCode}")
                finish()
            }
        ).invoke(Unit)
    }

    /**
     * The Set-Cookie values arrive as one list string, e.g. "[JSESSIONID=1; Path=/, b=2; Secure]".
     * Only the name=value pairs are kept: "JSESSIONID=1; b=2". Pieces of an Expires date hold no
     * "=" before their first ";" and fall out.
     */
    private fun sessionCookies(setCookie: String): String {
        // Splitting happens on ", " only, and each piece keeps the text before its first ";". An
        // empty input gives one empty piece, which has no "=" and is dropped, so "" is stored.
        return setCookie.removePrefix("[").removeSuffix("]")
            .split(", ")
            .map { it.substringBefore(";").trim() }
            .filter { it.contains("=") }
            .joinToString("; ")
    }
}
