/*
 * Lets a user request a password reset for the site named by the baseURL intent extra. A URL
 * containing atlassian.net marks a cloud site, which asks for an email and posts to a fixed
 * identity endpoint; any other site asks for a username and posts to its own forgot-password path.
 * The keyboard action and the recover button both go through doResetAction, which checks the field
 * before resetPassword sends the request. The callbacks then hide the progress indicator on the UI
 * thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.activity_reset_password.*
import org.json.JSONObject

class ResetPasswordActivity : AppCompatActivity() {
    /**
     * Filled from intent extras in onCreate, where either one becomes null if its extra is
     * missing.
     */
    private var baseURL: String? = ""
    private var userName: String? = ""
    /**
     * True only when baseURL contains atlassian.net; it picks the hint, icon, endpoint and JSON
     * key.
     */
    private var isCloud: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        baseURL = intent.getStringExtra("baseURL")
        userName = intent.getStringExtra("userName")
        // Without the extra no site is known, so none is taken for a cloud one.
        isCloud = (baseURL?.indexOf("atlassian.net") ?: -1) != -1

        // With no baseURL neither branch runs, so the field keeps the hint and icon from the
        // layout.
        if (baseURL != null) {
            if (isCloud) {
                // if cloud account
                tiet_userNameEditText.hint = getString(R.string.enterEmailResetPassword)
                tiet_userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email, 0)
            } else {
                // If server instance
                tiet_userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.user_login, 0)
                tiet_userNameEditText.hint = getString(R.string.userName)
            }
        }

        // Prefills the field only with a non-empty name, so an empty extra leaves the hint
        // visible.
        if (userName != null) {
            if (userName!!.length > 0)
                tiet_userNameEditText.setText(userName)
        }

        // The keyboard is hidden for every editor action. Only DONE and NEXT start a reset and
        // consume the event; other actions return false so the default handling applies.
        tiet_userNameEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(getCurrentFocus()!!.windowToken, 0)

                when (i) {
                    EditorInfo.IME_ACTION_DONE -> {
                        doResetAction()
                        return true
                    }
                    EditorInfo.IME_ACTION_NEXT -> {
                        doResetAction()
                        return true
                    }
                }
                return false
            }
        })

        // For resetting the password
        b_recoverPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                doResetAction()
            }
        })
    }

    /**
     * Empty input shows the required-fields alert. Otherwise the reset goes ahead when baseURL
     * lacks atlassian.net or UtilsClass.isValidEmail accepts the text. With a null baseURL the
     * safe call gives null, not -1, so the email check still applies even though isCloud is false.
     * Example: on a cloud site the input jdoe fails that check and gets the valid-email alert.
     */
    private fun doResetAction() {
        if (tiet_userNameEditText.text.toString().length <= 0) {
            // if blank then display dialog to enter username
            MaterialDialog(this@ResetPasswordActivity).show {
                cornerRadius(10f)

                title(R.string.alert)
                message(R.string.allFieldsAreRequired)

                positiveButton(R.string.ok)
            }

        } else if (baseURL?.indexOf("atlassian.net") == -1 || UtilsClass.isValidEmail(tiet_userNameEditText.text.toString())) {
            // if cloud and valid email or if server
            resetPassword()
        } else {
            // alert for valid email
            MaterialDialog(this@ResetPasswordActivity).show {
                cornerRadius(10f)

                title(R.string.alert)
                message(R.string.enterValidEmail)

                positiveButton(R.string.ok)
            }
        }
    }

    /**
     * Shows the indicator, which the success or failure callback hides again. A cloud site sends
     * {"email": text} with a continue parameter built from baseURL. A server site sends
     * {"username": text} to baseURL plus /servicedesk/customer/user/forgotpassword. The response
     * body is not read.
     */
    private fun resetPassword() {
        pb_indicator?.visibility = View.VISIBLE

        UtilsClass().doPromise(
                activityFragment = this@ResetPasswordActivity,
                headers = mapOf("Content-Type" to "application/json"),
                fileName = "ResetPassword",
                url = if (isCloud) "https://id.atlassian.com/rest/resetpassword?application=jira&continue=" +
                        "$baseURL/login?redirectCount=1&application=jira&application=jira" else
                        "$baseURL/servicedesk/customer/user/forgotpassword",
                method = "POST",
                responseType = "none",
                dataBodyString = if (isCloud) JSONObject().put("email", tiet_userNameEditText.text.toString()).toString() else
                    JSONObject().put("username", tiet_userNameEditText.text.toString()).toString()
        ).success(ResetPasswordSuccessCallback(activity = this@ResetPasswordActivity)) // Handle Success flow.
                .fail(ResetPasswordFailureCallback(activity = this@ResetPasswordActivity)) // Handle network errors
    }

    override fun onDestroy() {
        super.onDestroy()
        baseURL = null
        userName = null
    }
}
