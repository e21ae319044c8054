/*
 * Drives the portal sign-in screen: it reads the issue key, portal id and base URL from the
 * launching intent, and treats a base URL containing .atlassian.net as cloud. For cloud, the
 * password field starts hidden and the first submit posts the email to a two-step check endpoint,
 * which either opens a web sign-in page or reveals the password field; other hosts go straight to
 * username and password login. Each submit path disables both login controls first, and
 * hideProgressBar re-enables them once a result or error arrives. On start, a models call shows or
 * hides the sign-up and password reset links, and onResume checks for a flexible in-app update.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.DrawableClickListener
import Utils.LogFileClass
import Utils.UtilsClass
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.Locale
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Hides the soft keyboard before a submit and before the web sign-in page opens; it is
     * assigned in onCreate, so it must not be read before that runs.
     */
    lateinit var inputMethodManager: InputMethodManager
    /**
     * Copied from the launching intent extras and passed on unchanged to the dashboard, web
     * sign-in and sign-up screens; null when the caller did not supply the extra.
     */
    var issueKey: String? = ""
    var portalId: String? = ""
    /**
     * Instance root URL; every endpoint and the cloud check are built from it, and
     * checkForSignUpIfAvailable and authenticateUserName assert it is non-null.
     */
    var baseUrl: String? = ""
    lateinit var logFile: LogFileClass
    /**
     * Set once in onCreate; when true, submit follows the email-first flow and a text watcher is
     * installed that hides the password field again.
     */
    private var isCloud = false
    /**
     * Written only by checkForSignUpIfAvailable and mirrors whether the sign-up link is shown.
     */
    var isSignUpSupported = false
    /**
     * Both are recreated on every onResume; the listener prompts completion once an update is
     * downloaded and unregisters itself once it is installed.
     */
    private var appUpdateManager: AppUpdateManager? = null
    private var updateListener: InstallStateUpdatedListener? = null

    /**
     * On create of Login Activity, which performs following task.
     * 1) Init view.
     * 2) Init properties.
     * 3) EditText drawable click event.
     * 4) Tap on keyboard Event and virtual keyboard handling.
     * 5) Status bar color.
     * 6) Password visibility toggle.
     * 7) Request storage persmission.
     * 8) Set watcher in user name editText.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The logger must exist before any validate or login call writes to it.
        logFile = LogFileClass(this@LoginActivity)

        //Initial show-password drawable.
        tiet_passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
        //Initialize the inputMethodManager property.
        inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        //Extras passed by the caller.
        issueKey=intent.getStringExtra("issueKey")
        portalId=intent.getStringExtra("portalId")
        baseUrl=intent.getStringExtra("baseUrl")

        tiet_userNameEditText.requestFocus()
        /**
         * Check base url is cloud or not
         */
        if (baseUrl != null) {
            if(baseUrl!!.indexOf(".atlassian.net")!=-1)
            {
                isCloud = true;
                b_login.setText(R.string.next)
                tiet_userNameEditText.hint=getString(R.string.email).toUpperCase(Locale.ROOT)
                til_password.visibility=View.GONE
            }
        }

        //Status bar color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The status bar colour can only be set from Lollipop on; older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        }

        //Login button Event with Normal(Not cloud) and Cloud.
        b_login.setOnClickListener {
            // Hides the keyboard for the focused view, if there is one, then takes the same path
            // as the password field's done key.
            inputMethodManager?.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
            authenticateUser()
        }

        // tap on the keyboard "done" key, means if user enter password and user tap on it then by default
        // password must be validate and authenticate.
        tiet_passwordEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the done action; any other action returns false and is
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    authenticateUser()
                    return true
                }
                return false
            }
        })

        //Password visibility toggle on tap of the right drawable.
        tiet_passwordEditText.setDrawableClickListener(object : DrawableClickListener {
            override fun onClick(target: DrawableClickListener.DrawablePosition) {
                when (target) {
                    // Only the right drawable reacts. The current input type decides the
                    // direction: one fixed type value switches to plain text with the hide icon,
                    // and any other type switches to masked password with the show icon.
                    DrawableClickListener.DrawablePosition.RIGHT ->
                        if (tiet_passwordEditText.inputType == 129) {
                            tiet_passwordEditText.inputType = InputType.TYPE_CLASS_TEXT
                            tiet_passwordEditText.setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.hide_password,
                                0
                            )
                        } else {
                            tiet_passwordEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            tiet_passwordEditText.setCompoundDrawablesWithIntrinsicBounds(
                                0,
                                0,
                                R.drawable.show_password,
                                0
                            )
                        }
                    else -> {
                    }
                }
            }
        })

        //Username text Event.
        tiet_userNameEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // On cloud, done on the username field runs the email check only while the
                // password field is still hidden; once the field is revealed, this returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(isCloud)
                    {
                        if(til_password.visibility==View.GONE)
                        {
                            b_login.isEnabled = false
                            mp_login.isEnabled = false
                            validateEmail()
                            return true
                        }
                    }
                }
                return false
            }
        })

        if(isCloud)
        {
            // Any edit to the email after the check hides and clears the password, so a changed
            // email must pass validateEmail again before a password can be sent.
            tiet_userNameEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    til_password.visibility=View.GONE
                    tiet_passwordEditText.setText("")
                }
                override fun afterTextChanged(s: Editable) {}
            })
        }
        //Check for sign up activity is there or not.
        checkForSignUpIfAvailable()

        UtilsClass.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    override fun onResume() {
        super.onResume()
        // The manager and listener are rebuilt on each resume, and the listener is registered only
        // when an update flow is started below.
        appUpdateManager = AppUpdateManagerFactory.create(this@LoginActivity)

        updateListener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // A finished download triggers a snack bar that lets the user complete the
                // install.
                UtilsClass.popupSnackBarForCompleteUpdate(this@LoginActivity, this@LoginActivity.findViewById<ScrollView>(R.id.sv_loginScrollView) , appUpdateManager!!,updateListener!!)
            }
            else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (appUpdateManager != null) {
                    appUpdateManager!!.unregisterListener(updateListener!!)
                }
            }
        }

        // There are three cases. An available flexible update that was not prompted in the last
        // 86,400,000 ms starts the flow and records the time; otherwise, a downloaded update shows
        // the completion prompt, and a download in progress posts a progress notification. For
        // example, a stored prompt time 90,000,000 ms ago passes the check, while one 3,600,000 ms
        // ago falls through to the download checks.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() ==
                UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE) &&
                (getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getLong("UpdateDialogShow", 0) == 0L ||
                        System.currentTimeMillis() - getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getLong("UpdateDialogShow", 0) >= 86400000)) {   // flexible update allowed and not prompted within the last day
                // Prompts a dialog to get user's confirmation to update the app.
                if (appUpdateManager != null) {
                    // The listener is registered before the flow starts, so download state changes
                    // reach it.
                    appUpdateManager!!.registerListener(updateListener!!)
                }
                if (appUpdateManager != null) {
                    appUpdateManager!!.startUpdateFlowForResult(
                        appUpdateInfo,
                        com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE,
                        this@LoginActivity,
                        2)
                }
                // The timestamp is written however the user answers, which limits the prompt to
                // once per day.
                getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()?.putLong("UpdateDialogShow", System.currentTimeMillis())?.apply()
            }
            else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                UtilsClass.popupSnackBarForCompleteUpdate(this@LoginActivity, this@LoginActivity.findViewById<ScrollView>(R.id.sv_loginScrollView), appUpdateManager!!,updateListener!!)
                if (appUpdateManager != null) {
                    appUpdateManager!!.unregisterListener(updateListener!!)
                }
            }
            else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {
                UtilsClass().notificationProgressBarBuilder(this@LoginActivity,  appUpdateInfo.bytesDownloaded(), appUpdateInfo.totalBytesToDownload())
            }
        }
    }

    /**
     * Used for call Api for validate entered email and user preference or organisation preference for
     * using 2AA authentication.
     */
    private fun validateEmail() {
        val usernName=tiet_userNameEditText.text.toString()
        logFile.info("Validating email $usernName")
        if (usernName.isNotEmpty()) {
            runOnUiThread { pb_indicator.visibility = View.VISIBLE }
            val headers = mapOf("Content-Type" to "application/json")
            val api = baseUrl.plus("/rest/servicedesk/customer-management/1/twosteplogin/check")
            val inputJSON =JSONObject()
            inputJSON.put("email",usernName.trim().replace(" ",""))
            // Posts the cleaned email as a JSON body. The success callback casts its result to
            // JSONObject, and any exception there lands in the catch, which only hides the
            // indicator.
            UtilsClass().doPromise(
                this,
                headers,
                LoginActivity::class.java.getSimpleName(),
                api,
                "POST",
                null,
                null,
                null,
                null,
                inputJSON.toString(),
                null,
                null,
                null,
                false,
                null
            ).success {
                try {
                    //Email validation.
                    if (UtilsClass.isValidEmail(usernName.trim().replace(" ",""))) {
                        logFile.info("Email is Valid")
                        // When redirectToAA is true, the web sign-in page opens with continue,
                        // email and tenant parameters built from the base URL. When it is false,
                        // the native flow continues: the password field is revealed and the button
                        // text returns to Login.
                        if ((it as JSONObject).optBoolean("redirectToAA", false)) {
                            if (this.currentFocus != null) {
                                inputMethodManager?.hideSoftInputFromWindow(this.currentFocus?.windowToken, 0)
                            }
                            val i = Intent(this, SSOLoginWebView::class.java)
                            i.putExtra(
                                "instanceURL",
                                "https://id.atlassian.com/login?application=ondemand&continue=$baseUrl/servicedesk/customer/portals&email=${usernName.trim().replace(" ","")}&tenant=$baseUrl"
                            )
                            i.putExtra("issueKey", issueKey)
                            i.putExtra("portalId", portalId)
                            startActivity(i)
                        }
                        else
                        {
                            runOnUiThread {
                                b_login.text=getString(R.string.login)
                                til_password.visibility=View.VISIBLE
                                til_password.requestFocus()
                            }
                        }
                    }
                    else
                    {
                        logFile.error("Email is not Valid")
                        runOnUiThread {
                            val mDialog = MaterialDialog(this@LoginActivity)
                            mDialog.cornerRadius(literalDp = 10.toFloat())
                            mDialog.title(R.string.alert)
                            mDialog.message(R.string.enterValidEmail)
                            mDialog.positiveButton(R.string.ok)
                            mDialog.show()
                        }
                    }
                    // Runs after either branch and re-enables the controls that were disabled
                    // before the call.
                    runOnUiThread { hideProgressBar() }
                } catch (e: Exception) {
                    UtilsClass.writeLogs(applicationContext,"","validateEmail",null,false,null,e)
                    runOnUiThread { hideProgressBar() }
                }
            }.fail {
                // A failed request only resets the controls; no message is shown.
                runOnUiThread { hideProgressBar() }
            }
        }
        else
        {
            // Empty input shows an alert without sending any request, and hideProgressBar
            // re-enables the controls the caller disabled.
            val mDialog = MaterialDialog(this@LoginActivity)
            mDialog.cornerRadius(literalDp = 10.toFloat())
            mDialog.title(R.string.alert)
            mDialog.message(R.string.enterEmail)
            mDialog.positiveButton(R.string.ok)
            mDialog.show()
            hideProgressBar()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        b_login.removeCallbacks {}
        tiet_passwordEditText.removeCallbacks {}
        tiet_userNameEditText.removeCallbacks{}
    }

    /**
     * For hiding progress bar after authentication and enabling disabled button.
     */
    fun hideProgressBar() {
        // Counterpart of the disabling in authenticateUser and in the username done action; every
        // request outcome must reach this method, or both controls stay disabled.
        pb_indicator.visibility = View.GONE
        b_login.isEnabled = true
        mp_login.isEnabled = true
    }

    /**
     * On cloud, an empty password means the email step has not finished or was reset by the text
     * watcher, so validateEmail runs; otherwise password login runs. Non-cloud hosts always use
     * password login.
     */
    private fun authenticateUser() {
        b_login.isEnabled = false
        mp_login.isEnabled = false
        if(isCloud)
        {
            if(tiet_passwordEditText.text.toString().length==0)
            {
                validateEmail()
            }
            else
            {
                authenticateUserName()
            }
        }
        else
        {
            authenticateUserName()
        }
    }

    /**
     * When user tap on Button then this function is called, which in turn performs validation and if validation is success then
     * call Login function.
     */
    private fun authenticateUserName() {
        val userName = tiet_userNameEditText.text.toString()
        logFile.info("Authenticating user")
        // The password is checked before the username and is sent as typed, while the username has
        // all spaces removed; both empty cases show the same alert.
        if (tiet_passwordEditText.text.toString().length > 0) {
            if (userName.trim().replace(" ","").isNotEmpty()) {
                pb_indicator.visibility = View.VISIBLE
                // doLogin takes four callbacks. Success opens the dashboard with the issue key and
                // portal id, and finishAffinity closes this screen and the ones below it in the
                // task. The third callback receives the Response and hands it to failToLogin for
                // the message; the other two only reset the controls.
                UtilsClass().doLogin(this@LoginActivity, "LoginActivity-login", baseUrl!!, userName.trim().replace(" ",""), tiet_passwordEditText.text.toString(), {
                    logFile.info("User is authenticated")
                    logFile.info("issueKey is $issueKey")
                    logFile.info("portalId is $portalId")
                    runOnUiThread { hideProgressBar() }
                    val i = Intent(this, DashboardActivity::class.java)
                    i.putExtra("issueKey",issueKey)
                    i.putExtra("portalId",portalId)
                    startActivity(i)
                    finishAffinity()
                }, {
                    runOnUiThread { hideProgressBar() }
                }, { response: Response ->
                    runOnUiThread {
                        hideProgressBar()
                        UtilsClass.failToLogin(response,this)
                    }
                }, {
                    runOnUiThread { hideProgressBar() }
                })
            }else {
                val mDialog = MaterialDialog(this@LoginActivity)
                mDialog.cornerRadius(literalDp = 10.toFloat())
                mDialog.title(R.string.alert)
                mDialog.message(R.string.enterUserNamePassword)
                mDialog.positiveButton(R.string.ok)
                mDialog.show()
                hideProgressBar()
            }
        }
        else {
            val mDialog = MaterialDialog(this@LoginActivity)
            mDialog.cornerRadius(literalDp = 10.toFloat())
            mDialog.title(R.string.alert)
            mDialog.message(R.string.enterUserNamePassword)
            mDialog.positiveButton(R.string.ok)
            mDialog.show()
            hideProgressBar()
        }
    }

    /**
     * Used to call Api for getting data of sign up is allowed or not for this instance or organisation.
     */
    private fun  checkForSignUpIfAvailable() {
        // Requests only the login model; when the login object is missing, both the sign-up and
        // reset links are hidden.
        UtilsClass().getModelsAPI(this@LoginActivity, null, baseUrl!!, "checkForSignUpIfAvailable", JSONObject().put("models",JSONArray(arrayListOf("login"))).toString(), false, {
            try {
                val loginJSON = (it as JSONObject).optJSONObject("login")
                if (loginJSON != null) {
                    // sdUserSignUpEnabled and canReset default to false when absent, so each link
                    // stays hidden unless the server turns it on.
                    if (loginJSON.optBoolean("sdUserSignUpEnabled", false)){
                        runOnUiThread {
                            tv_signUp.visibility = View.VISIBLE
                            isSignUpSupported = true
                            tv_signUp.setOnClickListener {
                                val i = Intent(this, SignUpActivity::class.java)
                                i.putExtra("baseURL",baseUrl)
                                i.putExtra("issueKey",issueKey)
                                i.putExtra("portalId",portalId)
                                startActivity(i)
                            }
                        }
                    } else {
                        runOnUiThread {
                            tv_signUp.visibility = View.GONE
                            isSignUpSupported = false
                        }
                    }

                    if (loginJSON.optBoolean("canReset", false)){
                        runOnUiThread{
                            tv_recoverPassword.visibility = View.VISIBLE
                            tv_recoverPassword.setOnClickListener {
                                val i = Intent(this, ResetPasswordActivity::class.java)
                                i.putExtra("baseURL",baseUrl)
                                // The reset screen receives the username with spaces removed, read
                                // when the link is tapped rather than when it is set up.
                                i.putExtra("userName",tiet_userNameEditText.text.toString().trim().replace(" ",""))
                                startActivity(i)
                            }
                        }
                    } else{
                        runOnUiThread { tv_recoverPassword.visibility = View.GONE }
                    }
                } else {
                    runOnUiThread {
                        tv_signUp.visibility = View.GONE
                        tv_recoverPassword.visibility = View.GONE
                        isSignUpSupported = false
                    }
                }
            } catch (e: Exception) {
                // A parsing error is logged both through writeLogs and in the log file; the link
                // visibility is not changed on this path.
                UtilsClass.writeLogs(this,"","checkForSignUpIfAvailable",null,false,null,e)
                logFile.error("======> checkForSignUpIfAvailable Exception")
                logFile.exception(e)
                logFile.error("======> checkForSignUpIfAvailable Exception")
            }
        })
    }
}
