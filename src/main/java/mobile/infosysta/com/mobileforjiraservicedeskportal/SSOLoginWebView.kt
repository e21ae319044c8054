/*
 * Hosts a web view where the user signs in through the instance's own login pages, then turns the
 * resulting session cookies into a stored, app-wide login. onCreate sets up the toolbar and web
 * view and loads the URL from the "instanceURL" extra. The web view client calls
 * getCookiesAndLogin once per page for non-cloud hosts and on history updates for cloud hosts.
 * getCookiesAndLogin checks the cookies and posts to the customer models endpoint. On success it
 * saves preferences, the Room user record and global state, then opens the dashboard and clears
 * the task. getURL trims known paths to the base URL that both requests build on, falling back to
 * the shared instanceURL field when called without an argument.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.android.synthetic.main.activity_ssologin_web_view.*
import org.json.JSONArray
import com.github.kittinunf.fuel.core.Response
import org.json.JSONObject

class SSOLoginWebView : AppCompatActivity() {
    /**
     * Set from the launching intent in onCreate; getURL() with no argument reads it, so it must be
     * set before any login check runs.
     */
    private var instanceURL: String? = ""
    private lateinit var logFile: LogFileClass

    override fun onDestroy() {
        super.onDestroy()
        instanceURL = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ssologin_web_view)
        logFile = LogFileClass(this@SSOLoginWebView)

        setSupportActionBar(tb_SSOToolbar)
        tb_SSOToolbar?.setTitleMargin(UtilsClass.getScreenWidthFragment(this@SSOLoginWebView) / 5, 0, 0, 0)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The "!!" makes onCreate throw if the launching intent carries no "instanceURL" extra.
        instanceURL = intent.getStringExtra("instanceURL")!!
        // Any URL containing "atlassian.net" is treated as a cloud instance, which only changes
        // the toolbar title here.
        if (instanceURL!!.indexOf("atlassian.net") != -1) {
            tb_SSOToolbar.title = getString(R.string.loginThroughCloud)
        }
        logFile.info("Switched to SSO Login as a ${tb_SSOToolbar.title}")

        with(wv_SSOWebView) {
            settings.javaScriptEnabled = true
            settings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 8.0.0; WAS-LX3 Build/HUAWEIWAS-LX3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Mobile Safari/537.36"
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Only non-cloud URLs are checked here, once the page has loaded; cloud URLs are
                // handled in doUpdateVisitedHistory, so each kind of URL triggers the login check
                // from exactly one callback.
                override fun onPageFinished(view: WebView, url: String) {
                    if (url.indexOf("atlassian.net") == -1) {
                        getCookiesAndLogin(url)
                    }
                }

                // Cancelling the handler stops the load, so the login flow never proceeds past a
                // page with a certificate error.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // Pages with certificate errors are not loaded
                    handler.cancel()
                }

                // Cloud URLs are checked each time a URL is recorded in the web view's history.
                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                    super.doUpdateVisitedHistory(view, url, isReload)
                    if ((url != null) && url.indexOf("atlassian.net") != -1) {
                        getCookiesAndLogin(url)
                    }
                }
            }
        }
        wv_SSOWebView.loadUrl(instanceURL!!)
    }

    private fun getCookiesAndLogin(url: String) {
        logFile.info("Getting the needed cookies")
        // All cookies the web view holds for the current page URL, as one "name=value; ..."
        // string, or null when there are none.
        var cookies: String? = CookieManager.getInstance().getCookie(url)
        // The loading indicator is hidden on every check, even when the cookies are not ready yet.
        pb_indicator.visibility = View.GONE
        // Login proceeds only when an XSRF token cookie is present and the string contains no
        // "lout"; otherwise nothing happens until the next page triggers another check.
        if ((cookies != null) && (cookies.indexOf("atlassian.xsrf.token") != -1) && (cookies.indexOf("lout") == -1)) {
            // Two-factor onboarding and PIN validation pages are skipped, so the login waits until
            // the user has passed them.
            if ((url.indexOf("plugins/servlet/twofactor/public/onboarding") == -1) && url.indexOf("/plugins/servlet/twofactor/public/pinvalidation") == -1) {
                // The extra remember-me cookie is part of both the request header and the stored
                // authentication string.
                cookies += "; seraph.rememberme.cookie=REMEMBER_ME_COOKIE_PLACEHOLDER;"
                logFile.info("Start the login")
                // Posts {"models":["user","organisations"]} to the customer models endpoint under
                // the trimmed base URL, authenticated only by the captured cookie string.
                UtilsClass().doPromise(this@SSOLoginWebView, mapOf(
                        "Cookie" to cookies,
                        "Content-Type" to "application/json"
                ), "SSOLoginWebView", "${getURL(url)}/rest/servicedesk/1/customer/models", "POST", dataBodyString = JSONObject().put("models", JSONArray(arrayListOf("user", "organisations"))).toString()).success {
                    try {
                        logFile.info("Login successful")
                        // The logged-in flag and the trimmed base URL are written before the
                        // response is parsed, so they are saved even if parsing later throws.
                        val sharedPreference = getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                        sharedPreference.putBoolean("isLoggedUser", true)
                        sharedPreference.putString("baseUrl", getURL(url))
                        sharedPreference.apply()
                        // A response without a "user" object makes the "!!" below throw, which
                        // lands in the catch.
                        val user = JSONObject(String((it as Response).data)).optJSONObject("user")
                        // The cookie string becomes the authentication value and the password is
                        // empty. The cloud flag comes from getURL() with no argument, so it
                        // reflects instanceURL rather than the current page.
                        val userInfoModel = UserInfoModel(
                                user?.optString("userName", "")!!,
                                getURL(url)!!,
                                "",
                                1,
                                cookies,
                                getURL()!!.indexOf("atlassian.net") != -1,
                                user.optString("accountId", ""),
                                user.optString("key", "")
                        )
                        val db = Room.databaseBuilder(
                                this@SSOLoginWebView,
                                AppDatabase::class.java,
                                "user_info"
                        ).build()
                        val userInfoDao = db.userDao()
                        // Deleting before inserting replaces any existing row for this user with
                        // the fresh cookies.
                        userInfoDao.delete(userInfoModel)
                        userInfoDao.insertUser(userInfoModel)
                        logFile.info("Start checking for license")
                        // Push registration runs only inside the licence check's success callback,
                        // and only when "isNotificationChecked" is true; it defaults to true if it
                        // was never set.
                        UtilsClass(this@SSOLoginWebView).checkLicence({
                            logFile.info("Instance is licensed")
                            if (getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getBoolean("isNotificationChecked", true)) {
                                UtilsClass(this).registerToPushNotification(userInfoModel.userKey, userInfoModel.accountId, userInfoModel)
                            }
                        }, userInfoModel = userInfoModel, db = userInfoDao)
                        logFile.info("Start saving the user information to the database")
                        // Copies the new credentials into the application object so other screens
                        // can use them without reading the database.
                        val globalVariableClass = application as GlobalVariableClass
                        globalVariableClass.userAuthentication = userInfoModel.authentication
                        globalVariableClass.baseUrl = userInfoModel.url!!
                        globalVariableClass.setIsCloud(userInfoModel.isCloud!!)
                        globalVariableClass.userName = userInfoModel.userName!!
                        globalVariableClass.userPassword = userInfoModel.password!!
                        logFile.info("User registered successfully to the data base")
                        logFile.info("Start redirecting the user")
                        // Passes along the optional issueKey and portalId extras from the
                        // launching intent; when those extras are absent, null values are
                        // forwarded.
                        startActivity(Intent(applicationContext, DashboardActivity::class.java).apply {
                            putExtra("issueKey", intent.getStringExtra("issueKey"))
                            putExtra("portalId", intent.getStringExtra("portalId"))
                        })
                        logFile.info("User redirected successfully")
                        // Closes this activity and every activity below it in the task, so
                        // pressing back from the dashboard cannot return to the login flow.
                        this@SSOLoginWebView.finishAffinity()
                    } catch (ex: Exception) {
                        // Any failure in the success path is only logged; the user stays on the
                        // web view.
                        UtilsClass.writeLogs(this@SSOLoginWebView.applicationContext, "", "sso validateUrl", null, false, null, ex)
                        logFile.error("======> onPageFinished Exception")
                        logFile.exception(ex)
                        logFile.error("======> onPageFinished Exception")
                    }
                }

                // This request is started here rather than inside the login callback, so storing
                // the version does not depend on the login succeeding.
                UtilsClass().doPromise(this@SSOLoginWebView, mapOf(), "SSOLoginWebView", "${getURL(url)}/rest/servicedeskapi/info", "GET").success {
                    try {
                        val sharedPreference = getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                        // This callback casts its result to JSONObject, whereas the login callback
                        // casts to Response; a missing "version" throws into the catch.
                        sharedPreference.putString("jiraVersion", (it as JSONObject).getString("version"))
                        sharedPreference.apply()
                    } catch (ex: Exception) {
                        UtilsClass.writeLogs(this@SSOLoginWebView.applicationContext, "", "jiraVersion", null, false, null, ex)
                        logFile.error("======> onPageFinished Exception")
                        logFile.exception(ex)
                        logFile.error("======> onPageFinished Exception")
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow just closes this screen without logging in.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Cuts known Jira / Service Desk paths off the URL to get the instance base URL
    fun getURL(url: String = ""): String? {
        when {
            url.isNotEmpty() -> {
                return when {
                    url.indexOf("/servicedesk/customer/user/login?destination=portals") != -1 -> url.substring(0, url.indexOf("/servicedesk/customer/user/login?destination=portals"))
                    url.indexOf("/servicedesk/customer/") != -1 -> url.substring(0, url.indexOf("/servicedesk/customer/"))
                    url.indexOf("/plugins/servlet/mobile#myjirahome") != -1 -> url.substring(0, url.indexOf("/plugins/servlet/mobile#myjirahome"))
                    url.indexOf("/plugins/servlet/mobile#") != -1 -> url.substring(0, url.indexOf("/plugins/servlet/mobile#"))
                    url.indexOf("/plugins/servlet/desk/portal/1") != -1 -> url.substring(0, url.indexOf("/plugins/servlet/desk/portal/1"))
                    url.indexOf("/plugins/servlet/desk") != -1 -> url.substring(0, url.indexOf("/plugins/servlet/desk"))
                    else -> url
                }
            }
            else -> {
                // With no argument, only "/servicedesk/customer/" is cut from instanceURL; any
                // other instanceURL is returned unchanged.
                return when {
                    this@SSOLoginWebView.instanceURL!!.indexOf("/servicedesk/customer/") != -1 -> instanceURL!!.substring(0, instanceURL!!.indexOf("/servicedesk/customer/"))
                    else -> instanceURL
                }
            }
        }
    }
}
