/*
 * Runs the customer sign-up screen for a service desk portal, picking one of two forms from the
 * base URL passed in the intent. A URL containing "atlassian.net" gets an email-only form whose
 * request ends with an alert and closes the screen. Any other URL gets email, full name and
 * password. That request is chained into a form login, then a customer models request. The result
 * goes to login(), which saves the user to preferences and Room, fills GlobalVariableClass and
 * opens DashboardActivity.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.github.kittinunf.fuel.core.Response
import kotlinx.android.synthetic.main.activity_sign_up.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

class SignUpActivity : AppCompatActivity() 
{
    ///Base url of the service desk; cloud sites are hosted on atlassian.net
    private var baseUrl: String? = ""

    ////Close activity
    override fun onDestroy()
    {
        super.onDestroy()
        baseUrl = null
    }

    ////Create activity
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sign_up)

        // Fills the lateinit field before the editor listeners below can use it to hide the
        // keyboard.
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        /*  This is the base url of jira service desk    */
        baseUrl = intent.getStringExtra("baseURL")

        ////Set sign up button listener
        b_signUp.setOnClickListener { doSignUp() }

        ////Set login listener
        tv_login.setOnClickListener { finish() }

        ////Set event to sign up button of key board
        val url = baseUrl
        // The same test as in doSignUp decides the form, so the visible fields always match what
        // is validated and sent; a null URL falls to the email-only branch.
        if (url != null && url.indexOf("atlassian.net") == -1)
        {
            // Any editor action hides the keyboard, but only IME_ACTION_DONE starts sign-up and
            // returns true to consume the event.
            tiet_passwordEditText.setOnEditorActionListener { _, actionId, _ ->

                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)

                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        doSignUp()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        } else {

            // The email-only form needs no password or full name, so those inputs are hidden and
            // Done on the email field submits.
            til_password.visibility = View.GONE
            til_fullName.visibility = View.GONE
            tiet_emailEditText.setOnEditorActionListener { _, actionId, _ ->

                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)

                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        doSignUp()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }

    }

    ////Saves the signed up user and opens the dashboard
    fun login(response: Any)
    {
        try
        {
            // apply() writes in the background; the login flag and base URL are stored before the
            // database work starts.
            val editor: SharedPreferences.Editor = getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
            editor.putBoolean("isLoggedUser", true)
            editor.putString("baseUrl", baseUrl)
            editor.apply()

            //// The Access objects for the database with Room component.
            val userInfoAccessInstance: UserInfoInterface = Room.databaseBuilder(this, AppDatabase::class.java, "user_info").build().userDao()

            val user = UserInfoModel(tiet_emailEditText.text.toString().trim().replace(" ", ""), baseUrl!!, tiet_passwordEditText.text.toString(), 1, getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("headerCookies", "")!!)

            //// To inserts user info into the user info table.
            val saved = doAsync {

                // Delete and insert run in order on one background task, and the returned Future
                // lets the licence check below wait for both.
                userInfoAccessInstance.delete(user)
                userInfoAccessInstance.insertUser(user)
            }

            //////Opens the dashboard after a short delay.
            runOnUiThread {

                // login is reached from a network callback, so UI work is posted to the main
                // looper with a 100 ms delay.
                Handler(Looper.getMainLooper()).postDelayed({

                    pb_indicator.visibility = View.GONE

                    //////Setting the user into data class.
                    val globalClassInstance = application as GlobalVariableClass
                    // The session values come from the user model just built, not from the text
                    // fields.
                    globalClassInstance.setUserAuthentication(user.authentication)
                    globalClassInstance.setBaseUrl(baseUrl!!)
                    globalClassInstance.setUserName(user.userName!!)
                    globalClassInstance.setUserPassword(user.password!!)

                    // Passes the issueKey and portalId extras that opened this screen on to the
                    // dashboard unchanged.
                    startActivity(Intent(this, DashboardActivity::class.java).apply { putExtra("issueKey", intent.getStringExtra("issueKey")); putExtra("portalId", intent.getStringExtra("portalId")) })

                    doAsync {
                        //// The licence check reads the stored user, so it waits for the insert.
                        saved.get()
                        // The first lambda is checkLicence's callback; inside it, push
                        // registration runs unless isNotificationChecked was stored as false,
                        // since it defaults to true.
                        UtilsClass(this@SignUpActivity).checkLicence({

                            getSharedPreferences("myPreferences", 0).apply {

                                if (this.getBoolean("isNotificationChecked", true)) {

                                    // response is the models JSON passed from signUpUser. A
                                    // missing "user" object yields null key and accountId rather
                                    // than an exception.
                                    UtilsClass(this@SignUpActivity).registerToPushNotification((response as JSONObject).optJSONObject("user")?.optString("key", ""), response.optJSONObject("user")?.optString("accountId", ""), userInfoAccessInstance.getUser())
                                }
                            }
                        }, userInfoModel = userInfoAccessInstance.getUser(), db = userInfoAccessInstance)
                    }

                    // Finishing here means back from the dashboard does not return to sign-up.
                    finish()
                }, 100)
            }
        } catch (e: Exception)
        {
            // Only failures while preparing preferences, the database or the user, or while
            // scheduling, reach this catch. The delayed and background blocks run later, outside
            // the try.
            UtilsClass.writeLogs(this, "", "doSignUp", null, false, null, e)
            val logFile = LogFileClass(this)
            logFile.error("======> doSignUp Exception")
            logFile.exception(e)
            logFile.error("======> doSignUp Exception")
            runOnUiThread {
                pb_indicator.visibility = View.GONE
            }
        }
    }

    ////Sign up user account
    private fun signUpUser(options: String, signUpBaseUrl: String)
    {
        // POSTs the prepared JSON with a JSON content type. Success and failure handlers reach the
        // UI only through runOnUiThread.
        UtilsClass().doPromise(this, mapOf("Content-Type" to "application/json"), "SignUp Activity", signUpBaseUrl, "POST", "none", null, null, null, options, null, null, null,false,null)
            .success()
            {
                runOnUiThread {

                    Toast.makeText(this, getString(R.string.signedUpSuccessfully), Toast.LENGTH_SHORT).show()
                }

                // A sign-up that succeeds on an atlassian.net URL does not log in: it shows an
                // alert and finishes on OK or on cancel.
                baseUrl!!.let {

                    if (it.indexOf("atlassian.net") != -1)
                    {
                        runOnUiThread {

                            pb_indicator.visibility = View.GONE

                            MaterialDialog(this)
                                .cornerRadius(10f)
                                .title(R.string.alert)
                                .message(R.string.signedUpSuccessfullyCloud)
                                .positiveButton(R.string.ok)
                                {
                                    finish()
                                }
                                .onCancel {

                                    finish()
                                }
                                .show()
                        }
                    } else
                    {
                        //////Login
                        UtilsClass().doPromise(this, null, "LoginActivity-login", "${baseUrl}${"/servicedesk/customer/user/login"}", "POST", null, null, null,
                            arrayListOf(
                                Pair("os_username", tiet_emailEditText.text.toString().trim().replace(" ", "")),
                                Pair("os_password", tiet_passwordEditText.text.toString()),
                                Pair("os_cookie", true)
                            ), null, null, null, null,true,null)
                            .success {

                                // Sends Basic-style credentials built from the same cleaned email
                                // and raw password, with body {"models":["user","organisations"]}.
                                UtilsClass().doPromise(this, mapOf(
                                    "Authorization" to UtilsClass.authentication(tiet_emailEditText.text.toString().trim().replace(" ", ""), tiet_passwordEditText.text.toString()),
                                    "Content-Type" to "application/json"), "SignUp Activity", "${baseUrl}${"/rest/servicedesk/1/customer/models"}", "POST", null, null, null,
                                    null, JSONObject().put("models", JSONArray(arrayListOf("user", "organisations"))).toString(), null, null, null,false,null)
                                    .success { response ->

                                        login(JSONObject(String((response as Response).data)))
                                    }
                                    .fail { response ->
                                        runOnUiThread {

                                            // Both login stages fail the same way: the progress
                                            // bar is hidden and UtilsClass.failToLogin handles the
                                            // response.
                                            pb_indicator.visibility = View.GONE
                                            UtilsClass.failToLogin(response, this@SignUpActivity)
                                        }
                                    }
                            }
                            .fail { response ->
                                runOnUiThread {

                                    pb_indicator.visibility = View.GONE
                                    UtilsClass.failToLogin(response, this@SignUpActivity)
                                }
                            }
                    }
                }
            }
            .fail()
            { response ->
                runOnUiThread {

                    pb_indicator.visibility = View.GONE

                    // The request body is logged with "password" removed. For the email-only body
                    // there is no such key, so remove changes nothing.
                    UtilsClass.writeLogs(this,"","signupActivity",null,false,JSONObject(options).apply { remove("password") }.toString())

                    MaterialDialog(this).show {
                        cornerRadius(10f)
                        title(R.string.alert)
                        // The message is read off the main thread and set on it.
                        doAsync {
                            // The dialog appears with just its title, and the error text is filled
                            // in once getErrorData returns on a background thread.
                            val text = UtilsClass.getErrorData(this@SignUpActivity.applicationContext, response,R.string.unableToConnect)
                            uiThread { message(null,text,null) }
                        }
                        positiveButton(R.string.ok)
                    }
                }

            }
    }


    /**
     * Initialised in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var inputMethodManager: InputMethodManager

    ////Create sign up request
    private fun doSignUp()
    {
        val url = baseUrl
        if (url != null && url.indexOf("atlassian.net") == -1)
        {
            // All three fields only have to be non-empty; the email format is not checked in this
            // form.
            if (tiet_emailEditText.text!!.isNotEmpty() && tiet_fullNameEditText.text!!.isNotEmpty() && tiet_passwordEditText.text!!.isNotEmpty())
            {
                pb_indicator.visibility = View.VISIBLE
                // Sends the raw email, full name and password together with fixed captcha and
                // secondaryEmail fields to /servicedesk/customer/user/signup.
                signUpUser(JSONObject()
                    .put("email", tiet_emailEditText.text)
                    .put("fullname", tiet_fullNameEditText.text)
                    .put("password", tiet_passwordEditText.text)
                    .put("captcha", "")
                    .put("secondaryEmail", "")
                    .toString(), "$baseUrl${"/servicedesk/customer/user/signup"}")

            } else
            {
                MaterialDialog(this)
                    .cornerRadius(10f)
                    .title(R.string.alert)
                    .message(R.string.allFieldsAreRequired)
                    .positiveButton(R.string.ok)
                    .show()
            }
        }
        else
        {
            if (tiet_emailEditText.text!!.isNotEmpty())
            {
                // The progress bar is shown before the format check and hidden again if the email
                // is rejected.
                pb_indicator.visibility = View.VISIBLE

                if (UtilsClass.isValidEmail(tiet_emailEditText.text.toString()))
                {
                    // The email-only body adds usingNewUi true and an empty signUpContext object,
                    // posted to the /rest/servicedesk/1 signup page.
                    signUpUser(JSONObject()
                        .put("email", tiet_emailEditText.text)
                        .put("usingNewUi", true)
                        .put("secondaryEmail", "")
                        .put("signUpContext", JSONObject())
                        .toString(), "$baseUrl${"/rest/servicedesk/1/customer/pages/user/signup"}")
                } else {
                    runOnUiThread {
                        pb_indicator.visibility = View.GONE
                        MaterialDialog(this)
                            .cornerRadius(10f)
                            .title(R.string.alert)
                            .message(R.string.enterValidEmail)
                            .positiveButton(R.string.ok)
                            .show()
                    }

                }
            } else
            {
                // An empty email gets the same all-fields alert as the full form, without showing
                // the progress bar.
                MaterialDialog(this)
                    .cornerRadius(10f)
                    .title(R.string.alert)
                    .message(R.string.allFieldsAreRequired)
                    .positiveButton(R.string.ok)
                    .show()
            }
        }
    }
}
