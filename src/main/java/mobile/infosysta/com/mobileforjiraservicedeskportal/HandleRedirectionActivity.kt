/*
 * Routes an app launch, from a notification's extras or a link, to the right first screen while
 * carrying an issue key and portal id along. onCreate applies no routing until it has both values
 * and knows whether a user is logged in. If a logged-in user is stored in the local Room database,
 * their details go into the application-wide GlobalVariableClass and the dashboard opens.
 * Otherwise checkRedirection picks a login screen. attachBaseContext runs before onCreate, so
 * every screen text here already uses the stored language.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LocaleHelper
import Utils.LogFileClass
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import org.jetbrains.anko.doAsync

class HandleRedirectionActivity : AppCompatActivity() {

    /**
     * Wraps the base context with the language saved in preferences, defaulting to "en", before
     * calling super, so resources resolve in that locale from the start.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val sharedPreferences = it.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
            val lang = sharedPreferences.getString("selectedLanguage", "en")
            LocaleHelper.onAttach(it, lang!!)
        }

        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Purges the log file on each launch, before any routing.
        LogFileClass(this).purgeLogFile()

        val issueKey: String?
        val portalId: String?

        if (intent.hasExtra("issueKey") && intent.hasExtra("portalId")) {
            // Extras win over the intent's data URI only when both keys are present; a present key
            // holding null throws here.
            issueKey = intent.getStringExtra("issueKey")!!
            portalId = intent.getStringExtra("portalId")!!
        } else {
            val uri = intent?.data
            issueKey = uri?.let {
                val data = it.toString()
                // Takes the text after the last "/" up to the first "?", so
                // ".../portal/3/ABC-12?x=1" gives "ABC-12".
                data.slice(data.lastIndexOf("/") + 1 until getTheEndOfURI(data))
            }
            portalId = uri?.let {
                val data = it.toString()
                // Portal id is at most four characters after the last "portal/", fewer at the end of
                // the string, cut at the next "/", so ".../portal/12/ABC-5" gives "12/A", then "12",
                // and ".../portal/1" gives "1".
                data.slice(data.lastIndexOf("portal/") + 7 until minOf(data.lastIndexOf("portal/") + 11, data.length)).split("/")[0]
            }
        }

        val sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
        val isLogged = sharedPreferences.getBoolean("isLoggedUser", false)
        if (isLogged) {
            var user: UserInfoModel? = null
            // The user is read in the background while the main thread waits this fixed delay,
            // which is longer after a language change, and then for the read. No stored user
            // goes to checkRedirection.
            val delay: Long = if (intent.getBooleanExtra("isLanguageChanged", false)) 1000 else 100
            // Opens the "user_info" Room database on each launch; only its DAO is used below.
            val db = Room.databaseBuilder(
                    this, AppDatabase::class.java, "user_info")
                    .build()
            val uii = db.userDao()
            val userRead = doAsync {
                user = uii.getUser()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                // Blocks until the background read finishes, so user is set before the null check.
                userRead.get()
                if (user == null) {
                    checkRedirection(issueKey, portalId)
                } else {
                    val data = user
                    // The callback registers for push notifications only when
                    // "isNotificationChecked" is true, which is the default; when it runs is left
                    // to checkLicence.
                    UtilsClass(this).checkLicence({
                        val sharedPreferences =
                                getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                        val isNotificationChecked =
                                sharedPreferences.getBoolean("isNotificationChecked", true)
                        if (isNotificationChecked) {
                            UtilsClass(this).registerToPushNotification(userInfoModel = data!!)
                        }
                    }, userInfoModel = data!!, db = uii)
                    // Copies the stored user into the application object before the dashboard
                    // starts; any null field throws at its !!.
                    val globalVariable = (application as GlobalVariableClass)
                    globalVariable.setUserAuthentication(data!!.authentication!!)

                    globalVariable.setBaseUrl(data.url!!)
                    globalVariable.setIsCloud(data.isCloud!!)
                    globalVariable.setUserName(data.userName!!)
                    globalVariable.setUserPassword(data.password!!)
                    val intent = Intent(this, DashboardActivity::class.java)
                    intent.putExtra("issueKey", issueKey)
                    intent.putExtra("portalId", portalId)
                    startActivity(intent)
                    finish()
                }
            }, delay)
        } else {
            // With no logged-in flag, the database is not read at all.
            checkRedirection(issueKey, portalId)
        }
    }

    /**
     * Returns the index of the first "?" or, without one, the string's length; this serves as an
     * exclusive end, so the query is dropped.
     */
    private fun getTheEndOfURI(uri: String): Int {
        return if (uri.indexOf("?") == -1) {
            uri.length
        } else {
            uri.indexOf("?")
        }
    }


    /**
     * Compares string literals to choose a route. The first branch that matches starts
     * ValidateURLActivity, SSOLoginWebView or LoginActivity with issueKey and portalId, then
     * finishes this activity. If no branch matches, nothing is started.
     */
    fun checkRedirection(issueKey: String?, portalId: String?) {
        if ("basic" == "both") {
            val intent = Intent(this, ValidateURLActivity::class.java)
            intent.putExtra("issueKey", issueKey)
            intent.putExtra("portalId", portalId)
            startActivity(intent)
            finish()
        } else {
            if ("basic" == "sso" && "https://portal.example".isNotEmpty()) {
                val intent = Intent(this, SSOLoginWebView::class.java)
                // If the instance URL already contains "/servicedesk/customer", it is passed
                // unchanged; otherwise that path is appended.
                val index = "https://portal.example".indexOf("/servicedesk/customer")
                if (index != -1) {
                    intent.putExtra("instanceURL", "https://portal.example")
                } else {
                    intent.putExtra("instanceURL", "https://portal.example/servicedesk/customer")
                }
                intent.putExtra("issueKey", issueKey)
                intent.putExtra("portalId", portalId)
                startActivity(intent)
                finish()
            } else if ("basic" == "basic" && BuildConfig.baseURLString.isNotEmpty()) {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("issueKey", issueKey)
                intent.putExtra("portalId", portalId)
                intent.putExtra("baseUrl", BuildConfig.baseURLString)
                startActivity(intent)
                finish()
            }
        }
    }

}
