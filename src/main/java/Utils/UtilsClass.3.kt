package Utils

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Picasso
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.LoginActivityPart2Jiraservicedesk
import org.json.JSONArray
import org.json.JSONObject

class UtilsClass(context: FragmentActivity? = null) {

    /**
     * dataBodyString : Every Different model request(API) has different "models" and "options"
     * models and options are all the fields want to change/get
     *
     * Without a globalUser the request goes to baseUrl without authentication.
     */

    fun getModelsAPI(activity: FragmentActivity?, globalUser: GlobalVariableClass? = null, baseUrl: String = "", fileName: String, dataBodyString: String, isAuthorizationDialogIgnored: Boolean = false, onSuccess: (Any) -> Unit, onFailure: (Response) -> Unit = {}) {

        when {
            globalUser != null -> {
                // Sends the user's authentication header pair together with the JSON content type;
                // a null activity throws here.
                doPromise(context = activity!!, headers = mapOf(globalUser.userAuthentication, "Content-Type" to "application/json"), fileName = fileName, url = globalUser.baseUrl + "/rest/servicedesk/1/customer/models", method = "POST", body = dataBodyString)
                        .success {
                            val modelsJson = JSONObject(String(it.data))
                            onSuccess(modelsJson)
                        }
                        .fail {
                            // The lambda dismisses the dialog and sends the same request again;
                            // the retry always passes false for isAuthorizationDialogIgnored.
                            it.ignoreExceptions(activity, isAuthorizationDialogIgnored) {
                                dialog, _ -> dialog.dismiss()
                                getModelsAPI(activity, globalUser, baseUrl, fileName, dataBodyString, false, onSuccess, onFailure)
                            }.handleExceptions(globalUser, baseUrl, activity, onFailure)
                        }
            }
            else -> {
                // Without a user only the content type header is sent.
                doPromise(context = activity!!, headers = mapOf("Content-Type" to "application/json"), fileName = fileName, url = baseUrl + "/rest/servicedesk/1/customer/models", method = "POST", body = dataBodyString)
                        .success { res ->
                            val modelsJson = JSONObject(String(res.data))
                            onSuccess(modelsJson)
                        }
                        .fail { err -> onFailure(err) }
            }
        }
    }

    @SuppressLint("InflateParams")
    fun shareWith(activity: FragmentActivity, dialog: MaterialDialog, globalUser: GlobalVariableClass?, onTextChanged: (String) -> Unit, onQueryTextChangeListener: (String?) -> Unit) {
        with(dialog) {
            cornerRadius(literalDp = 10f)
            customView(R.layout.custom_dialog_layout, scrollable = true, noVerticalPadding = true)
            negativeButton(text = activity.getString(R.string.cancel)) { it.dismiss() }
            cancelOnTouchOutside(true)
            show()

            when {
                // Cloud users start with the search text "a" and others with an empty string; a
                // null globalUser throws here.
                globalUser!!.isCloud -> onTextChanged("a")
                else -> onTextChanged("")
            }

            // Queries of three or more characters go to the listener
            getCustomView().findViewById<SearchView>(R.id.customDialogSearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning true means the SearchView takes no default action on submit.
                override fun onQueryTextSubmit(q: String?): Boolean = true
                override fun onQueryTextChange(newText: String?): Boolean {
                    if (newText != null && newText.length >= 3) {
                        onQueryTextChangeListener(newText)
                    } else {
                        // Null or shorter queries reload the list from R.array.decoy_items.
                        dialog.listItemsMultiChoice(R.array.decoy_items)
                    }
                    return false
                }
            })
        }
    }

    @SuppressLint("InflateParams")
    fun onTextChanged(searchText: String, activity: FragmentActivity, dialog: MaterialDialog?, issueId: String?, globalUser: GlobalVariableClass?, shareWithParticipantsArray: ArrayList<Any>?, picasso: Picasso?, onProgress: () -> Unit, onSuccess: () -> Unit) {
        // dialog, issueId and globalUser are force-unwrapped, so a null in any of them throws
        // before a request is sent.
        UtilsClass(activity).searchRequestParticipants(dialog!!, searchText, issueId!!, globalUser!!, shareWithParticipantsArray, picasso, {onProgress()}, {onSuccess()})
    }

    fun shareTicketLink(activity: FragmentActivity, globalUser: GlobalVariableClass?, portalId: String, issueId: String) {
        Intent().apply {
            action = Intent.ACTION_SEND
            // Portal 3 and issue ABC-1 give <baseUrl>/servicedesk/customer/portal/3/ABC-1; a null
            // globalUser throws.
            putExtra(Intent.EXTRA_TEXT, "${globalUser?.baseUrl!!}/servicedesk/customer/portal/$portalId/$issueId")
            type = "text/plain"
            activity.startActivity(Intent.createChooser(this, null))
        }
    }

    /*
    Copy to clipboard the IssueID
     */

    fun copyKeyToClipBord(activity: FragmentActivity, issueId: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The issue id is both the clip label and its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(issueId, issueId))
        Toast.makeText(activity, activity.getString(R.string.copied), Toast.LENGTH_LONG).show()
    }

    fun notifyAction(notifyValue: Boolean, activity: FragmentActivity?, globalUser: GlobalVariableClass?, issueType: String, onSuccess: (Any) -> Unit, onFailure: (Response) -> Unit) {
        // Sends the literal body "none" with either method.
        UtilsClass().doPromise(activity!!, mapOf(globalUser?.userAuthentication!!, "Content-Type" to "application/json"), "RequestDetailsFragment", "${globalUser!!.baseUrl}/rest/servicedesk/1/customer/notification/subscription/$issueType", when (notifyValue) {
            true -> "PUT"
            else -> "DELETE"
        }, "none")
                .success { onSuccess(it) }
                .fail { onFailure(it) }
    }

    /**
     * Fetches the request details model of [issueId] in portal [portalId]
     */
    fun getAvailableActions(activity: FragmentActivity?, globalUser: GlobalVariableClass?, portalId: String, issueId: String, onSuccess: (Any) -> Unit, onFailure: (Response) -> Unit) {
        // Body is
        // {"models":["reqDetails"],"options":{"portalId":portalId,"reqDetails":{"key":issueId}}}.
        // onSuccess gets the raw response, not parsed JSON as getModelsAPI gives.
        UtilsClass().doPromise(context = activity!!, headers = mapOf(globalUser?.userAuthentication!!, "Content-Type" to "application/json"), fileName = "PortalsFragment", url = "${globalUser!!.baseUrl}/rest/servicedesk/1/customer/models", body = JSONObject().put("models", JSONArray(arrayListOf("reqDetails"))).put("options", JSONObject().put("portalId", portalId).put("reqDetails", JSONObject().put("key", issueId))).toString(), method = "POST")
                .success { res ->
                    onSuccess(res)
                }
                .fail { err ->
                    onFailure(err)
                }
    }

    fun getDetails(activity: FragmentActivity?, globalUser: GlobalVariableClass, portalId: String, issueId: String, onInsightSuccess: (Any, Any) -> Unit, onInsightFailure: (Any) -> Unit, onFailure: (Response) -> Unit) {
        UtilsClass().getModelsAPI(activity!!, globalUser, fileName = "RequestDetailsFragment", dataBodyString = getDataBodyString(portalId, issueId, globalUser), onSuccess = {data ->
            val flattenedModels = JSONFlattener(data).parseJSON()
            if (flattenedModels.has("reqDetails.requiredResolutionCommentFormFields.custom_default.value")) {
                onInsightSuccess(data, flattenedModels)
            } else {
                onInsightFailure(data)
            }
        }, onFailure = { error ->
            onFailure(error)
        })
    }

    private fun getDataBodyString(portalId: String, issueId: String, globalUser: GlobalVariableClass) : String {
        return when {
            // Cloud also asks for portalWebFragments, passing issueId as requestTypeId and the
            // CREATE_REQUEST page. Other instances ask for reqDetails and portal only.
            globalUser.isCloud -> JSONObject()
                    .put("models", JSONArray(arrayListOf("reqDetails", "portal", "portalWebFragments")))
                    .put("options", JSONObject()
                    .put("portalId", portalId)
                    .put("reqDetails", JSONObject()
                    .put("key", issueId))
                    .put("portal", JSONObject().put("id", portalId))
                    .put("portalWebFragments", JSONObject().put("portalId", portalId).put("requestTypeId", issueId).put("portalPage", "CREATE_REQUEST")))
                    .toString()
            else -> JSONObject()
                    .put("models", JSONArray(arrayListOf("reqDetails", "portal")))
                    .put("options", JSONObject()
                    .put("portalId", portalId)
                    .put("reqDetails", JSONObject().put("key", issueId))
                    .put("portal", JSONObject().put("id", portalId)))
                    .toString()
        }
    }


    /**
     * Notification Progress Bar
     **/

    fun notificationProgressBarBuilder(context: AppCompatActivity, bytesDownloaded: Long, totalBytesToDownload: Long): Unit {
        val mNotifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mBuilder = NotificationCompat.Builder(context)
        with(mBuilder) {
            setContentTitle(context.getString(R.string.updating)).setContentText(context.getString(R.string.updateProgress)).setSmallIcon(R.drawable.download)
        }

        // Each call starts a new thread, so updates from quick successive calls may post out of
        // order.
        Thread(Runnable {
            // Integer percent of the download; 512 of 2048 bytes gives 25. A zero or negative
            // total reports 0 instead of dividing by zero.
            val percentComplete = if (totalBytesToDownload > 0) (bytesDownloaded * 100 / totalBytesToDownload).toInt() else 0
            with(mBuilder) {
                setProgress(100, percentComplete, false)
                setOngoing(bytesDownloaded < totalBytesToDownload)
                setPriority(NotificationCompat.PRIORITY_HIGH)
            }
            // Every call posts under id 0, so each update replaces the previous progress
            // notification.
            mNotifyManager.notify(0, mBuilder.build())
            // Once all bytes are reported the notification is posted and then cancelled at once,
            // so a finished download leaves none behind.
            if (bytesDownloaded >= totalBytesToDownload) {
                mNotifyManager.cancel(0)
            }
        }).start()
    }

    fun doLogin(activity: AppCompatActivity, fileName: String, baseUrl: String, userName: String, password: String, onLoginSuccess: () -> Unit, onLoginException: () -> Unit = {}, onLoginModelFail: (Response) -> Unit = {}, onLoginFail: () -> Unit = {},): Unit {
        // Credentials go as form parameters. A failed request calls onLoginFail on the UI thread.
        UtilsClass().doPromise(context = activity, fileName = fileName, url = "$baseUrl/servicedesk/customer/user/login", method = "POST", formParams = arrayListOf("os_username" to userName, "os_password" to password, "os_cookie" to "true"), isSecure = true)
                .success { res ->
                    if (res.statusCode == 302) {
                        // A 302 reply to the login form counts as success; the Set-Cookie header
                        // and the credentials go on to the next login screen.
                        Intent(activity, LoginActivityPart2Jiraservicedesk::class.java).let { secondIntent ->
                            secondIntent.putExtra("specialCookie", res.headers["Set-Cookie"].toString())
                            secondIntent.putExtra("orgURL", baseUrl)
                            secondIntent.putExtra("userName", userName)
                            secondIntent.putExtra("pass", password)
                            activity.startActivity(secondIntent)
                            activity.overridePendingTransition(0, 0)
                            onLoginSuccess()
                        }
                    } else {
                        // Any other successful status falls back to a models request without
                        // globalUser, which sends no authentication header.
                        getModelsAPI(activity, baseUrl = baseUrl, fileName = "activity", dataBodyString = Utils().getModelsString(), onSuccess = {
                            try {
                                // This catch only covers exceptions thrown by onLoginSuccess
                                // itself.
                                onLoginSuccess()
                            } catch (e: Exception) {
                                onLoginException()
                            }
                        }, onFailure = { onLoginModelFail(it) })
                    }
                }
                .fail { activity.runOnUiThread { onLoginFail() } }
    }

    fun getNFeedFieldsData(activity: AppCompatActivity, fileName: String = "ScreenFields", baseUrl: String, headers: Map<String, String>, dataBodyString: String, onSuccess: (JSONObject) -> Unit, onFail: (Response) -> Unit = {}): Unit {
        // baseUrl is used as the full request URL; no path is appended.
        UtilsClass().doPromise(context = activity, fileName = fileName, url = baseUrl, body = dataBodyString, headers = headers, method = "POST")
                .success { res ->
                    val roleJson = JSONObject(String(res.data))
                    onSuccess(roleJson)
                }
                .fail { err ->
                    onFail(err)
                }
    }

    fun getNFeedFieldsDataCloud(activity: AppCompatActivity, fileName: String = "ScreenFields", baseUrl: String, headers: Map<String, String>, onSuccess: (JSONObject) -> Unit, onFail: (Response) -> Unit = {}): Unit {
        // Same as getNFeedFieldsData, but as a GET with no body.
        UtilsClass().doPromise(context = activity, fileName = fileName, url = baseUrl, headers = headers, method = "GET")
                .success { res ->
                    val roleJson = JSONObject(String(res.data))
                    onSuccess(roleJson)
                }
                .fail { err ->
                    onFail(err)
                }
    }
}
