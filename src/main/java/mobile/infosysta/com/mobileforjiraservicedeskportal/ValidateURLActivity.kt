/*
 * Takes a service desk base URL from the user, normalizes it and checks it against the server's
 * info endpoint before handing off to the login screen, or hands it to a web view for single
 * sign-on. A validation click disables the buttons, and checkURL runs the request; the success
 * path stores the version and URL in preferences and starts LoginActivity. On the first failure
 * the request is retried once over plain http; the isProtocolFailed flag carries that state
 * between the two attempts. On resume the activity also checks for a flexible app update, offering
 * it at most once a day.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.DrawableClickListener
import Utils.LogFileClass
import Utils.UtilsClass
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.android.synthetic.main.activity_validate_url.*
import org.json.JSONObject
import java.util.Locale

/**
 * issueKey and portalId arrive through the starting intent and are only forwarded to the next
 * screen.
 */
class ValidateURLActivity : AppCompatActivity() {
    private var appUpdateManager: AppUpdateManager? = null
    private var updateListener: InstallStateUpdatedListener? = null
    private lateinit var logFile: LogFileClass
    private var issueKey: String? = ""
    private var portalId: String? = ""
    /**
     * Set when the first request has failed and the http retry is in flight, and cleared before
     * each new click and after the second failure, so each click gets at most one retry.
     */
    var isProtocolFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_url)

        // getStringExtra gives null when the extra is absent, replacing the empty-string defaults.
        issueKey = intent.getStringExtra("issueKey")
        portalId = intent.getStringExtra("portalId")
        logFile = LogFileClass(this)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        }

        initViews()
        handleDefaultLoginMethod()
        // Asked on every creation; the answer is not read in this class.
        UtilsClass.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    private fun initViews() {
        ced_baseUrlEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.help, 0)
        b_validateUrl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // disable views until process completed
                b_validateUrl.isEnabled = false
                // These are enabled again only by hideProgressBar, which every ending of the click
                // path reaches, including the empty-input dialog.
                mp_validateUrl.isEnabled = false
                b_ssoLogin.isEnabled = false
                mp_ssoLogin.isEnabled = false

                if (ced_baseUrlEditText.text.toString().isNotEmpty()) {
                    val imm: InputMethodManager = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                    // Reset here so a failure left over from an earlier click cannot skip the
                    // retry.
                    isProtocolFailed = false
                    checkURL()
                } else {
                    showBaseURLErrorDialog()
                }
            }
        })
        b_ssoLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val baseURL = ced_baseUrlEditText.text.toString()
                if (baseURL.isNotEmpty()) {
                    val imm: InputMethodManager = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                    // cleanURL later cuts the text at this path segment, so the URL sent to the
                    // web view is the bare base whichever branch runs.
                    if (baseURL.indexOf("/servicedesk/customer") != -1)
                        ssoLoginWebView(baseURL)
                    else
                        ssoLoginWebView(baseURL + "/servicedesk/customer")
                } else {
                    showBaseURLErrorDialog()
                }
            }
        })
        ced_baseUrlEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val imm: InputMethodManager = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                // Returning false lets the editor's default action run after the keyboard is
                // hidden.
                return false
            }
        })
        ced_baseUrlEditText.setDrawableClickListener(object : DrawableClickListener {
            override fun onClick(target: DrawableClickListener.DrawablePosition) {
                when (target) {
                    // Only the right-hand help icon opens the help page; clicks on other drawables
                    // are ignored.
                    DrawableClickListener.DrawablePosition.RIGHT -> {
                        val intent = Intent(this@ValidateURLActivity, BasicWebViewActivity::class.java)
                        intent.putExtra("title", getString(R.string.howToLogin))
                        intent.putExtra("url", "https://docs.vendor.example/x/woBXAg")
                        startActivity(intent)
                        return
                    }
                    else -> {
                    }
                }
            }
        })
        // Restore the last used URL when no fixed URL is built in
        if ("https://portal.customer.example".length == 0) {
            val myPreferences = getSharedPreferences("myPreferences", Activity.MODE_PRIVATE)
            val url = myPreferences.getString("baseUrl", "")!!
            if (url.isNotEmpty())
                ced_baseUrlEditText.setText(url)
        }
        // Sending log file
        tv_sendLogFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val logFile = LogFileClass(this@ValidateURLActivity)
                // The millisecond timestamp makes each subject line distinct; no user details are
                // attached.
                logFile.sendEmail(subject = "${getString(R.string.app_name)}: Log-${System.currentTimeMillis()}", userInfoModel = null)
            }
        })
    }

    private fun handleDefaultLoginMethod() {
        logFile.info("default login method = basic")
        // SSO is always hidden, so basic login is the only option offered here.
        mp_ssoLogin.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // A new manager and listener are built on each resume, so the listener lambda always
        // refers to the current pair.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        updateListener = InstallStateUpdatedListener { state ->
            when {
                state.installStatus() == InstallStatus.DOWNLOADED -> {
                    // Once the download finishes, a snackbar asks the user to finish installing.
                    UtilsClass.popupSnackBarForCompleteUpdate(this@ValidateURLActivity, sv_loginScrollView, appUpdateManager!!, updateListener!!)
                }
                state.installStatus() == InstallStatus.INSTALLED -> {
                    // The listener is dropped after install so it stops getting state updates.
                    appUpdateManager?.unregisterListener(updateListener!!)
                }
                else -> {
                }
            }
        }
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            // the update dialog is shown at most once a day
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    && (getSharedPreferences("myPreferences", Activity.MODE_PRIVATE).getLong("UpdateDialogShow", 0) == 0.toLong() || System.currentTimeMillis() - getSharedPreferences("myPreferences", Activity.MODE_PRIVATE).getLong("UpdateDialogShow", 0) >= (24 * 60 * 60 * 1000))) {

                // The listener is registered before the flow starts so the DOWNLOADED state is not
                // missed.
                appUpdateManager?.registerListener(updateListener!!)
                // Request code 2 marks the result of this flow; it is not handled in this class.
                appUpdateManager?.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this@ValidateURLActivity, 2)

                val editor = getSharedPreferences("myPreferences", Activity.MODE_PRIVATE)?.edit()
                // The time is recorded when the dialog is shown, not when the user accepts it, so
                // declining also starts the one-day wait.
                editor?.putLong("UpdateDialogShow", System.currentTimeMillis())?.apply()
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                UtilsClass.popupSnackBarForCompleteUpdate(this@ValidateURLActivity, sv_loginScrollView, appUpdateManager!!, updateListener!!)
                appUpdateManager?.unregisterListener(updateListener!!)
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {
                // An update still downloading shows its progress as a notification from the bytes
                // done and the total.
                UtilsClass().notificationProgressBarBuilder(this@ValidateURLActivity, appUpdateInfo.bytesDownloaded(), appUpdateInfo.totalBytesToDownload())
            }
        };
    }

    private fun showBaseURLErrorDialog() {
        // Run on the UI thread so it can be called from any thread; it also clears the spinner and
        // enables the buttons again.
        runOnUiThread {
            hideProgressBar()
            val dialog = MaterialDialog(this)
            dialog.cornerRadius(10f)
            dialog.title(R.string.alert)
            dialog.message(R.string.enterURL)
            dialog.positiveButton(R.string.ok)
            dialog.show()
        }
    }

    private fun ssoLoginWebView(baseURL: String) {
        runOnUiThread {
            hideProgressBar()
            val intent = Intent(this@ValidateURLActivity, SSOLoginWebView::class.java)
            // Only the normalized base URL is passed, together with the forwarded issue and portal
            // values.
            intent.putExtra("instanceURL", cleanURL(baseURL))
            intent.putExtra("issueKey", issueKey)
            intent.putExtra("portalId", portalId)

            startActivity(intent)
        }
    }

    // Hides progress bar from the layout and enable views
    internal fun hideProgressBar() {
        pb_indicator.visibility = View.GONE
        b_validateUrl.isEnabled = true
        mp_validateUrl.isEnabled = true
        b_ssoLogin.isEnabled = true
        mp_ssoLogin.isEnabled = true
    }

    // check URL
    internal fun checkURL(newUrl: String = "") {
        runOnUiThread {
            pb_indicator.visibility = View.VISIBLE
        }

        var url = ""
        if (newUrl.isEmpty()) {
            url = cleanURL(ced_baseUrlEditText.text.toString())
        } else {
            url = newUrl
        }

        logFile.info("validating URL ${url}")
        // The request goes to the base URL plus the info path with no parameters; success and fail
        // callbacks follow.
        UtilsClass().doPromise(this@ValidateURLActivity, mapOf(), "ValidateUrlActivity", "${url}" + "/rest/servicedeskapi/info", "GET")
                .success {
                    try {
                        logFile.info("URL valid")
                        // Check for update jira base url
                        if ((it as JSONObject).has("_links") && it.optJSONObject("_links")?.has("self")!!) {
                            val jiraProtocol = Uri.parse(url).scheme!!
                            val newProtocol = Uri.parse(it.optJSONObject("_links")?.optString("self")).scheme!!
                            url = url.replace(jiraProtocol, newProtocol)
                        }

                        val editor = getSharedPreferences("myPreferences", Activity.MODE_PRIVATE).edit()
                        // getString throws when "version" is missing, which lands in the catch
                        // below with nothing saved.
                        editor.putString("jiraVersion", it.getString("version"))
                        // The saved URL is the one after the scheme swap and is what LoginActivity
                        // receives.
                        editor.putString("baseUrl", url)
                        editor.apply()

                        runOnUiThread {
                            // The field is updated to show the URL that was actually accepted.
                            ced_baseUrlEditText.setText(url)
                            hideProgressBar()
                            val intent = Intent(this@ValidateURLActivity, LoginActivity::class.java)
                            intent.putExtra("issueKey", issueKey)
                            intent.putExtra("portalId", portalId)
                            intent.putExtra("baseUrl", url)
                            startActivity(intent)
                        }
                    } catch (e: Exception) {
                        // Parse errors are logged in two places; the spinner stays visible and the
                        // buttons stay disabled in this path.
                        UtilsClass.writeLogs(applicationContext, "", "checkURL", null, false, null, e)
                        logFile.error("======> checkURL Exception")
                        logFile.exception(e)
                        logFile.error("======> checkURL Exception")
                        runOnUiThread {}
                    }
                }
                .fail {
                    // On the first failure retry once with http instead of https
                    if (!isProtocolFailed) {
                        logFile.info("http protocol failed trying https")
                        isProtocolFailed = true
                        checkURL(url.replace("https://", "http://"))
                    } else {
                        logFile.error("invalid url ${it.responseMessage}")
                        runOnUiThread {
                            hideProgressBar()
                            val dialog = MaterialDialog(this)
                            dialog.cornerRadius(10f)
                            dialog.title(R.string.alert)
                            dialog.message(R.string.invalidBaseUrl)
                            dialog.positiveButton(R.string.ok)
                            dialog.show()
                        }
                        // Cleared after the dialog so the next attempt starts with a fresh retry.
                        isProtocolFailed = false
                    }
                }
    }

    private fun cleanURL(url: String): String {
        // Trim is followed by removing every whitespace character, including any inside the text.
        var baseURL = url.trim().replace(Regex("\\s"), "")
        // Removes any number of trailing slashes, e.g. "host.com///" becomes "host.com"; an empty
        // string skips the loop.
        while (baseURL.isNotEmpty() && baseURL[baseURL.length - 1].toString() == "/")
            baseURL = baseURL.substring(0, baseURL.length - 1)

        if (baseURL.indexOf("/servicedesk/customer") != -1)
            // Keeps only the part before the customer portal path, so a pasted portal link becomes
            // its base URL.
            baseURL = baseURL.split("/servicedesk/customer")[0]

        if (baseURL.indexOf("http") == -1)
            baseURL = "https://" + baseURL
        // When the text contains this domain, plain http is raised to https.
        if (baseURL.indexOf("atlassian.net") != -1)
            baseURL = baseURL.replace("http://", "https://")

        baseURL = baseURL.lowercase(Locale.ROOT)
        return baseURL
    }
}
