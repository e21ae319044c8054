package Utils

import CustomComponent.CustomActionBottomDialogFragment
import Models.TransitionModel
import Models.UserInfoModel
import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import java.util.ArrayList
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

import org.jetbrains.anko.doAsync
import org.json.JSONObject
import org.jsoup.Jsoup

class UtilsClass(private val context: FragmentActivity) {


    companion object {

        fun setUserData(activity: FragmentActivity?, optJSONObject: JSONObject?, userInfoModel: UserInfoModel?,db: UserInfoInterface) {
            try {
                // A null JSON object throws here and is handled by the catch below. Missing keys
                // fall back to the given defaults.
                userInfoModel?.userKey = optJSONObject!!.optString("key","")
                // If "avatars" is missing, this !! throws, so the fields below stay unchanged and
                // the catch block logs the error instead.
                userInfoModel?.userAvatar = optJSONObject!!.optJSONObject("avatars")!!.optString("xlarge", "")
                userInfoModel?.userDisplayName = optJSONObject!!.optString("displayName", "")
                userInfoModel?.userEmail = optJSONObject!!.optString("email", "")
                userInfoModel?.canChangePassword = optJSONObject!!.optBoolean("canChangePassword", false)
                userInfoModel?.canUpdateUser = optJSONObject!!.optBoolean("canUpdateUser", false)
                userInfoModel?.allOpenRequestsCount = optJSONObject!!.optInt("allOpenRequestsCount",0)
                userInfoModel?.pendingApprovalsCount = optJSONObject!!.optInt("pendingApprovalsCount",0)
                userInfoModel?.approvalsCount = optJSONObject!!.optInt("approvalsCount",0)
                userInfoModel?.notificationType = optJSONObject!!.optString("notificationType", "")
                userInfoModel?.canAdministerJIRA = optJSONObject!!.optBoolean("canAdministerJIRA", false)
                userInfoModel?.agentForPortal = optJSONObject!!.optBoolean("agentForPortal", false)
                userInfoModel?.accountId = optJSONObject!!.optString("accountId", "")
                userInfoModel?.isNotificationEnabled = userInfoModel!!.isNotificationEnabled
                // All fields are assigned before the write is queued, so the background task sees
                // the complete model.
                doAsync {
                    var setUserData = SetUserDataTask(db,userInfoModel)
                    setUserData?.execute()
                }
            } catch (e: Exception){
                UtilsClass.writeLogs(activity, "", "getUserInfo", null, false, null, e)
                val lfc = LogFileClass(activity!!)
                lfc.error("======> setUserData Exception")
                lfc.exception(e)
                lfc.error("======> setUserData Exception")
            }
        }
        fun isValidEmail(target: CharSequence?): Boolean {
            // Null input counts as invalid instead of being passed to the matcher.
            return if (target == null) {
                false
            } else Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        /**
         * The message is written both before and after the stack trace so that the trace is
         * bracketed in the log file.
         */
        fun writeExceptionsLogs(activity: FragmentActivity, fileName: String, exception: Exception?, message: String) {
            UtilsClass.writeLogs(activity, "", fileName, null, false, null, exception)
            val lfc = LogFileClass(activity)
            lfc.error(message)
            if (exception != null) {
                lfc.exception(exception)
            }
            lfc.error(message)
        }

        fun popupSnackBarForCompleteUpdate(activity: AppCompatActivity,view: View, appUpdateManager: AppUpdateManager, updateListener: InstallStateUpdatedListener) {
            // LENGTH_INDEFINITE keeps the bar visible until the restart action is used or it is
            // dismissed.
            val snackbar = Snackbar.make(
                view,
                activity.getString(R.string.updateCompleted),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(
                activity.getString(R.string.restartApp),
                PopupSnackBarForCompleteUpdateListener(activity,appUpdateManager,updateListener)
            )
            snackbar.setActionTextColor(activity.resources.getColor(R.color.colorPrimary))
            snackbar.show()
        }

        fun closeKeyBoard(activity: FragmentActivity) {
            // Hiding needs the focused view's window token, so nothing is done when no view has
            // focus.
            if (activity.getCurrentFocus() != null) {
                // The activity must be an AppCompatActivity, or this cast throws.
                val imm = (activity as AppCompatActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(activity.currentFocus?.getWindowToken(), 0)
            }
        }

        fun showKeyboards(activity: Context, editText: EditText) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, 0)
        }

        fun closeFragment(activity: FragmentActivity) {
            try {
                // The pop is asynchronous. Exceptions are logged rather than propagated.
                activity.supportFragmentManager.popBackStack()
            } catch (e: Exception){
                val lfc = LogFileClass(activity)
                lfc.error("======> closeFragment Exception")
                lfc.exception(e)
                lfc.error("======> closeFragment Exception")
            }
        }

        /**
         * Returns the content of the first meta tag named jwtToken. If none exists it returns ""
         * rather than null.
         */
        fun extractJwtToken(htmlData: String): String? {
            val doc = Jsoup.parse(htmlData)
            val metaTags = doc.getElementsByTag("meta")
            for (metaTag in metaTags) {
                val content = metaTag.attr("content")
                val name = metaTag.attr("name")
                if (name == "jwtToken") {
                    return content
                }
            }
            return ""
        }

        fun failToLogin(it: Response, activity: AppCompatActivity) {
            var message = activity.getString(R.string.wrongUrl)
            var title = activity.getString(R.string.help)
            val neutralText = activity.getString(R.string.ok)
            // Any status not listed keeps the wrongUrl/help defaults. The dialog is shown in every
            // case.
            when(it.statusCode) {
                -1 -> {
                    message = activity.getString(R.string.unableToConnect)
                    title = activity.getString(R.string.alert)
                }
                403 -> {
                    // A 403 carrying this header gets the captcha help text rather than the
                    // generic forbidden text.
                    if (it.headers.containsKey("X-Authentication-Denied-Reason")){
                        message = activity.getString(R.string.captchaHelp)
                        title = activity.getString(R.string.alert)
                    } else {
                        message = activity.getString(R.string.forbidden)
                        title = activity.getString(R.string.alert)
                    }
                }
                401 -> {
                    message = activity.getString(R.string.unAuthorized)
                    title = activity.getString(R.string.alert)
                }
            }
                val mDialog = MaterialDialog(activity)
                mDialog.cornerRadius(10F)
                mDialog.title(null,title)
                mDialog.message(null, message, null)
                mDialog.positiveButton(null, neutralText, null)
                mDialog.show()
        }


        fun getRequestTypeImage(
            activity: FragmentActivity,
            requestType: JSONObject?,
            userInfoModel: UserInfoModel
        ): String {
            val icon : String
            // isCloud must be set before this call, or the !! throws.
            if (userInfoModel.isCloud!!){
                // "&format=png" is appended with '&', so iconUrl is expected to carry a query
                // already. An empty iconUrl yields just "&format=png".
                icon = requestType?.optString("iconUrl", "")!! + "&format=png"
            } else {
                icon = UtilsClass.getImage(requestType?.optString("icon", ""), activity)
            }
            return icon
        }

        fun initiateBottomSheet(context: FragmentActivity, issueId: String?, portalId: String?, supportedItemsArrayList: ArrayList<String>?, notifyText: String?, notifyId: String?, transitionItems: ArrayList<TransitionModel>?, globalUser: GlobalVariableClass?, issueType: String?, doTransition: () -> Unit, shareWith: () -> Unit, startNotifyAction: () -> Unit, onNotifyFail: (Response) -> Unit, getAvailableActionsSuccess: (Any) -> Unit, getAvailableActionsFail: (Response) -> Unit, hideIndicator: () -> Unit) {
            // Every nullable argument here is required. A null one throws before the sheet is
            // created, and nothing is shown.
            val issueList = CustomActionBottomDialogFragment.newInstance(supportedItemsArrayList!!,notifyText!!,notifyId!!,transitionItems!!,issueId!!,BottomSheetCallback(doTransition,context,shareWith, globalUser,portalId,issueId,startNotifyAction,notifyId,issueType,getAvailableActionsSuccess,getAvailableActionsFail,onNotifyFail,hideIndicator))
            issueList.show(context.supportFragmentManager, "ActionBottomDialog")
        }

    }

}
