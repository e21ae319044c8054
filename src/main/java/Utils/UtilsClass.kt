/*
 * Shared helpers for a service desk portal client. Each UtilsClass instance runs HTTP calls
 * through the Fuel client and Kovenant promises, and its companion holds stateless helpers for
 * dialogs, logging, files, form data and navigation. Many request helpers go through doPromise,
 * which checks the add-on API version, picks a request shape from the method string and settles a
 * deferred with a parsed value or the failed Response. Licence state, the push token and login
 * flags live in the "myPreferences" shared preferences, which checkLicence, the push helpers and
 * logoutUser read and write in turn. Before a create request is sent, field views are turned into
 * form pairs by constructWebData or into a JSON body by constructAPIData.
 */
package Utils

import CustomComponent.CustomActionBottomDialogFragment
import Fields.AttachmentsField
import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.ReadOnlyTextField
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import Models.KnowledgeBaseArticlesModels
import Models.ParticipantsModel
import Models.RequestGroupModel
import Models.RequestListModel
import Models.TransitionModel
import Models.UserInfoModel
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.devs.readmoreoption.ReadMoreOption
import com.fenchtose.tooltip.Tooltip
import com.fenchtose.tooltip.TooltipAnimation
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.json.responseJson
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.oshi.libsearchtoolbar.SearchAnimationToolbar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import mobile.infosysta.com.mobileforjiraservicedeskportal.BuildConfig
import mobile.infosysta.com.mobileforjiraservicedeskportal.Constants
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.HandleRedirectionActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.LoginActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.LoginActivityPart2Jiraservicedesk
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

/**
 * The optional context is used only by some instance methods: checkLicence,
 * registerToPushNotification, unRegisterFromPushNotification and searchRequestParticipants take it
 * with !!, so they need an instance built with an activity. Other methods work from their own
 * activity argument, which is why several helpers create UtilsClass(activity) or UtilsClass() on
 * the spot.
 */
class UtilsClass(
    val context: FragmentActivity? = null
) {

    /**
     * Collapses textView to three lines of textValue, with more and less labels in the link colour
     * that expand or collapse the text with an animation. The label texts come from the given
     * string resources.
     */
    fun getReadMoreLabel(
        activity: FragmentActivity,
        textView: TextView,
        textValue: Spanned,
        moreLabelResource: Int = R.string.more,
        lessLabelResource: Int = R.string.less
    ) {

        ReadMoreOption.Builder(activity)
            .textLength(3, ReadMoreOption.TYPE_LINE)
            .moreLabel(activity.getString(moreLabelResource))
            .lessLabel(activity.getString(lessLabelResource))
            .moreLabelColor(R.color.linkColor)
            .lessLabelColor(R.color.linkColor)
            .labelUnderLine(true)
            .expandAnimation(true)
            .build().addReadMoreTo(textView, textValue)
    }

    //***********Promise Handler*********//

    fun getApiFieldsPromise(globalUser: GlobalVariableClass?, portalID: Int, requestTypeId: Int, activity: FragmentActivity?, fileName: String): Promise<JSONObject, Exception> {
        // Calls the request type field endpoint straight through Fuel rather than doPromise, so
        // the add-on version gate does not apply. globalUser must be non-null because the auth
        // header is taken with !!. The promise resolves with the parsed JSON object and rejects
        // with an Exception whose message carries the HTTP status code.
        val deferred = deferred<JSONObject, Exception>()
        val url = "${globalUser?.baseUrl}/rest/servicedeskapi/servicedesk/$portalID/requesttype/$requestTypeId/field"

        url.httpGet().header(globalUser!!.userAuthentication).responseJson { request, response, result ->
            result.fold({ value ->
                val logClass = LogFileClass(activity)
                val requestMethod = request.method.value

                logClass.info("======> $requestMethod")
                logClass.info("======> $url")
                logClass.info("======> ${response.statusCode}")
                logClass.info("======> ${response.url}")
                logClass.info(value.obj().toString())

                deferred.resolve(value.obj())
            }, { error ->
                val errorCode = response.statusCode
                val requestMethod = request.method.value
                val logClass = LogFileClass(activity)
                try {
                    // Reads the first errorMessages entry from the error body. A body that isn't
                    // JSON, lacks that array or has an empty one throws here, so the catch below
                    // logs the same request without the body text and still rejects.
                    val errorBody = JSONObject(String(error.errorData)).optJSONArray("errorMessages")[0] as String
                    logClass.info("======> $requestMethod")
                    logClass.info("======> ${request.url}")
                    logClass.error("======> $errorCode")
                    logClass.error("======> ${response.url}")
                    logClass.error("======> $errorBody")

                    // isError is true, so writeLogs prints the URL, file name, status and full
                    // Response as an error block under the caller's fileName.
                    writeLogs(activity, url, fileName, response, true)

                    deferred.reject(Exception("getApiFieldsPromise error:$errorCode"))
                } catch (e: Exception) {
                    logClass.info("======> $requestMethod")
                    logClass.info("======> ${request.url}")
                    logClass.error("======> $errorCode")
                    logClass.error("======> ${response.url}")

                    // isError is false and an exception is given, so writeLogs takes its exception
                    // branch and also prints the exception message.
                    writeLogs(activity, url, fileName, response, false, null, e)

                    deferred.reject(Exception("getApiFieldsPromise catch error:$errorCode"))
                }
            })
        }

        return deferred.promise
    }

    fun getInsightFieldsDetails(globalUser: GlobalVariableClass?, requestTypeId: Int, activity: FragmentActivity?, fileName: String, onSuccess: (Any) -> Unit, onFailure: (Response) -> Unit) {
        // Sends a GET through doPromise with the default "obj" type, so onSuccess receives the
        // parsed JSONObject and onFailure the failed Response. Both activity and globalUser must
        // be non-null.
        doPromise(activity!!, mapOf(globalUser!!.userAuthentication), fileName, "${globalUser.baseUrl}/rest/insight/1.0/servicedesk/portalconfig?requestTypeId=$requestTypeId", "GET").
            success { onSuccess(it) }.
                fail { onFailure(it) }
    }

    fun createRequestPromise(userInfoModel: UserInfoModel, portalID: Int, requestTypeID: Int, createDataString: ArrayList<Pair<String, Any>>? = arrayListOf(), cookieString: String, activity: FragmentActivity, atlToken: String, fileName: String, onSuccess: (Any?) -> Unit, onFailure: (Response) -> Unit) {
        // Posts the create form as form fields, with headers from getHeaders, which adds
        // cookieString only for a server user with no stored cookies. A non-empty createDataString
        // takes doPromise's urlencoded form branch, whose success value is the reply object's JSON
        // text. A failure goes to RequestPromiseFailure along with the sent data and the atl
        // token.
        doPromise(activity, getHeaders(userInfoModel, cookieString), fileName, "${userInfoModel.url}/servicedesk/customer/portal/$portalID/create/$requestTypeID", "POST", dataArray = createDataString).
            // The form reply arrives as the JSON text; the caller reads it as a JSONObject.
            success { onSuccess(JSONObject(it.toString())) }.
            fail(RequestPromiseFailure(createDataString, atlToken, onFailure))
    }

    fun createAPIRequestPromise(userInfoModel: UserInfoModel, createDataString: String = "", activity: FragmentActivity, fileName: String, onSuccess: (Any?) -> Unit, onFailure: (Response) -> Unit) {
        // createDataString is sent as the raw JSON body. With no form fields, doPromise takes its
        // plain body branch.
        doPromise(activity, mapOf(userInfoModel.authentication, "Content-Type" to "application/json"), fileName, "${userInfoModel.url}/rest/servicedeskapi/request", "POST", responseType = "string", dataBodyString = createDataString).
            // As above: "string" resolves the reply's JSON text, which the caller reads as a JSONObject.
            success { onSuccess(JSONObject(it.toString())) }.
            fail { onFailure(it) }
    }

    fun getImagesTemporaryIdsPromise(fileUrl: String, index: Int, userInfoModel: UserInfoModel?, serviceDeskID: Int, activity: AppCompatActivity, attachmentsField: AttachmentsField?, pb_indicator: AVLoadingIndicatorView, fileName: String): Promise<JSONObject, Response> {
        // Uploads one local file as the multipart part "file" to the service desk's temporary
        // attachment endpoint, without going through doPromise or its version gate. userInfoModel
        // must be non-null. The promise resolves with the server's JSON reply. A failure hides the
        // shared indicator and rejects with the Response; a success leaves the indicator to the
        // caller.
        val deferred = deferred<JSONObject, Response>()
        val url = "${userInfoModel?.url}/rest/servicedeskapi/servicedesk/$serviceDeskID/attachTemporaryFile"

        Fuel.upload(url).add(FileDataPart(File(fileUrl), name = "file")).
            header(mapOf(userInfoModel!!.authentication, "X-Atlassian-Token" to "nocheck", "X-ExperimentalApi" to "opt-in")).
            requestProgress { readBytes, totalBytes ->
                // upload progress in percent for the attachment at this index
                val progress = (readBytes.toFloat() / totalBytes.toFloat() * 100).toInt()
                // For example, 512 of 2048 bytes sent gives 512 / 2048 * 100 = 25. The value goes
                // to the attachment at position index, and the update is posted to the UI thread
                // because attachmentsField is a view.
                activity.runOnUiThread { attachmentsField?.setProgress(progress, index) }
            }.
            responseJson { request, response, result ->
                result.fold({ value ->
                    deferred.resolve(value.obj())
                }, { error ->
                    activity.runOnUiThread { pb_indicator.hide() }

                    // request.parameters is passed as postData, so the sent parameters are printed
                    // inside the error block.
                    writeLogs(activity, url, fileName, response, true, request.parameters)

                    deferred.reject(response)
                })
            }
        return deferred.promise
    }

    /**
     * Checks the add-on licence at most once per day: a stored non-zero checkLicenseTimer that is
     * recent enough skips the request and calls onSuccess at once. Otherwise the reply decides the
     * stored isValidAddOn flag, push unregistration and the failure key passed to onFailure
     * ("licenseExpired", "noLicense", "error" or "no-internet"). checkLicenceErrorChecker turns
     * those keys into dialogs. context must be non-null.
     */
    fun checkLicence(onSuccess: () -> Unit = {}, onFailure: (String, Response?) -> Unit = { _: String, _: Response? -> }, userInfoModel: UserInfoModel, db: UserInfoInterface, fileName: String = "") {
        val sharedPref = context?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)

        // For example, a timer saved 3,600,000 ms ago is under 86,400,000 ms (24 hours), so the
        // method returns early. A zero timer, as logoutUser stores, always falls through to the
        // request.
        if (sharedPref?.getLong("checkLicenseTimer", 0) != 0.toLong() && System.currentTimeMillis() - (context?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.getLong(
                "checkLicenseTimer", 0)!!) < 86_400_000) {
            onSuccess()
            return
        }
        // Cloud users are checked at the licensing service, with the instance URL and account id
        // as query values. Server users are checked at the add-on servlet on their own instance.
        val url = if (userInfoModel.isCloud!!) {"https://licensing.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/license?cloudBaseUrl=${userInfoModel.url}&userKey=${if (userInfoModel.isCloud!!) userInfoModel.accountId else userInfoModel.userKey}"} else {"${userInfoModel.url}/plugins/servlet/branded/mfjsdc/license"}

        // With the default empty fileName, the request is named "getApiVersion", which doPromise
        // lets past its add-on version gate. A non-empty fileName uses "checkLicence" and is
        // subject to the gate. The GET resolves with a JSONObject, which the cast below relies on.
        doPromise(context!!, mapOf(userInfoModel.authentication),
                if (fileName.isEmpty()) "getApiVersion" else "checkLicence", url, "GET").
            success {
                try {
                    val editSharedPrefPath = context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                    val logClass = LogFileClass(context)

                    // The add-on version is stored before the result is judged. Cloud users get a
                    // fixed up-to-date text instead of the reply's version.
                    editSharedPrefPath.putString("addOnVersion", getAddOnVersion((it as JSONObject).optString("version", ""), userInfoModel))

                    when ((it as JSONObject).optString("result", "")) {
                        "valid" -> {
                            logClass.info("======> valid license")

                            // Only a valid result refreshes the timer, which starts the next
                            // 24-hour window without requests.
                            editSharedPrefPath.putLong("checkLicenseTimer", System.currentTimeMillis())
                            editSharedPrefPath.putBoolean("isValidAddOn", true)
                            onSuccess()
                        }
                        "licenseExpired" -> {
                            logClass.error("======> licenseExpired")

                            editSharedPrefPath.putBoolean("isValidAddOn", false)
                            unRegisterFromPushNotification(userInfoModel = userInfoModel)
                            userInfoModel.notificationEnabled = 0
                            onFailure("licenseExpired", null)
                        }
                        "noLicense" -> {
                            logClass.error("======> noLicense")

                            editSharedPrefPath.putBoolean("isValidAddOn", false)
                            unRegisterFromPushNotification(userInfoModel = userInfoModel)
                            userInfoModel.notificationEnabled = 0
                            onFailure("noLicense", null)
                        }
                        else -> {
                            logClass.error("======> license error")

                            // An unknown result unregisters push and reports "error", but it does
                            // not change isValidAddOn.
                            unRegisterFromPushNotification(userInfoModel = userInfoModel)
                            userInfoModel.notificationEnabled = 0
                            onFailure("error", null)
                        }
                    }
                    // The callbacks above run before these writes are applied. A callback that
                    // reads isValidAddOn or the timer from preferences therefore still sees the
                    // old values. The edited user model is saved here, with notifications turned
                    // off on every failure result.
                    editSharedPrefPath.apply()
                    db.updateUser(userInfoModel)
                } catch (e: Exception) {
                    val editSharedPrefPath = context!!.getSharedPreferences("checkLicencePromise", Context.MODE_PRIVATE)?.edit()

                    editSharedPrefPath?.putBoolean("isValidAddOn", false)
                    editSharedPrefPath?.apply()
                    // Any exception while handling the reply, for example a value that is not a
                    // JSONObject, reports "error" and is logged.
                    onFailure("error", null)
                    writeLogs(context, "", "checkLicence", null, false, null, e)
                    LogFileClass(context).apply {
                        error("======> checkLicence Exception")
                        exception(e)
                        error("======> checkLicence Exception")
                    }
                }
            }.fail {
                // This code treats status -1 as no connection: nothing is stored and "no-internet"
                // is reported. Any real status invalidates the add-on, turns notifications off and
                // reports "error" with the Response.
                if (it.statusCode != -1) {
                    val editSharedPrefPath = context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()

                    editSharedPrefPath.putBoolean("isValidAddOn", false)
                    // The flag is set to true and applied before unRegisterFromPushNotification
                    // runs, because that method only sends its request when this flag is true.
                    editSharedPrefPath.putBoolean("isRegisteredToPushNotification", true)
                    userInfoModel.notificationEnabled = 0
                    editSharedPrefPath.apply()
                    db.updateUser(userInfoModel)
                    unRegisterFromPushNotification(userInfoModel = userInfoModel)
                    onFailure("error", it)
                    LogFileClass(context).apply {
                        error("======> checkLicence Exception")
                        error(it)
                        error("======> checkLicence Exception")
                    }
                } else {
                    onFailure("no-internet", null)
                    LogFileClass(context).apply {
                        error("======> no-internet license Exception")
                    }
                }
            }
    }

    private fun getAddOnVersion(version: String, userInfoModel: UserInfoModel): String {
        // Cloud users always get the fixed text, so the reply's version is kept only for server
        // instances.
        return if (userInfoModel.isCloud!!) "Cloud Add-on Up-To-Date" else version
    }

    /**
     * Registers this device's push token with the add-on. buildParams puts the user key or account
     * id, the device type and the stored token into the query. Cloud users go to the licensing
     * service and server users to the servlet on their instance. The reply goes to
     * RegisterPushSuccessHandler and is logged; a failure is only logged. context must be
     * non-null.
     */
    fun registerToPushNotification(userkey: String? = "", accountId: String? = "", userInfoModel: UserInfoModel) {
        val logClass = LogFileClass(context!!)
        val body = buildParams(userkey, accountId, userInfoModel)
        val url = "${if (userInfoModel.isCloud!!) "https://licensing.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/Customer$body" else "${userInfoModel.url}/plugins/servlet/branded/mfjsdc/Customer$body"}"

        logClass.info("Start registering for push notifications")

        // The request name is not "getApiVersion", so the add-on version gate applies. With no
        // form fields, the POST sends dataBodyString as its body.
        doPromise(context, mapOf(userInfoModel.authentication), "registerFromNotification", url, "POST", dataBodyString = "string").
        success {
            RegisterPushSuccessHandler(this, logClass, url)(it)
            logClass.info("=============> UtilsClass.registerToPushNotification.onSuccess")
            logClass.info("======> POST")
            logClass.info("======> $url")
            logClass.info("======> $it")
            logClass.info("=============> UtilsClass.registerToPushNotification.onSuccess")
        }.fail {
            logClass.info("=============> UtilsClass.registerToPushNotification.onFailure")
            logClass.info("======> POST")
            logClass.info("======> ${it.statusCode}")
            logClass.info("======> ${it.responseMessage}")
            logClass.info("=============> UtilsClass.registerToPushNotification.onFailure")
        }
    }

    /**
     * Builds the query string shared by registration and unregistration. A non-empty userkey or
     * accountId argument wins over the model's value. A null argument throws, and the model's
     * userKey and accountId must be non-null whenever the matching argument is empty. Example for
     * a server user with userKey "u1" and stored token "t":
     * "?userKey=u1&deviceType=android&token=t". A cloud user sends the account id instead and
     * appends "&cloudBaseUrl=" followed by the instance URL.
     */
    private fun buildParams(userkey: String? = "", accountId: String? = "", userInfoModel: UserInfoModel): String {
        val userKeyVar = if (userkey?.isNotEmpty()!!) userkey else userInfoModel.userKey!!
        val accountIdVar = if (accountId?.isNotEmpty()!!) accountId else userInfoModel.accountId!!

        val cloudBaseUrl = if (userInfoModel.isCloud!!) "&cloudBaseUrl=" + userInfoModel.url else ""

        return "?userKey=" + (if (userInfoModel.isCloud!!) accountIdVar else userKeyVar) + "&deviceType=android&token=${context?.getSharedPreferences("myPreferences", android.content.Context.MODE_PRIVATE)?.getString("TOKEN", "")}${cloudBaseUrl}"
    }

    /**
     * Sends the push logout call only when isRegisteredToPushNotification is true in preferences;
     * otherwise nothing happens. The URL mirrors registration, with the CustomerLogout path and
     * buildParams called without explicit ids. userInfoModel must be non-null when the flag is
     * set. On success with terminateUser true, the context is passed to logoutCurrentOrAllUsers
     * and must be an AppCompatActivity. Failures are only logged.
     */
    fun unRegisterFromPushNotification(terminateUser: Boolean = false, userInfoModel: UserInfoModel?) {
        val lfc = LogFileClass(context!!)
        if (context.getSharedPreferences("myPreferences", android.content.Context.MODE_PRIVATE).getBoolean("isRegisteredToPushNotification", false)) {
            val url =
                if (userInfoModel!!.isCloud!!) "https://apps.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/CustomerLogout${buildParams(userInfoModel = userInfoModel)}"
                else "${userInfoModel.url + "/plugins/servlet/branded/mfjsdc/CustomerLogout" + buildParams(userInfoModel = userInfoModel)}"

            // The sixth positional argument, "string", is the responseType.
            doPromise(
                context,
                mapOf(userInfoModel.authentication),
                "unregisterFromNotification",
                url,
                "POST",
                "string"
            )
                .success {
                    val pth = context.getFileStreamPath("jsonLogFile.json").toString()

                    val file = File(pth)
                    // Writes a separator line to the log only when the log file already exists in
                    // app storage.
                    if (file.exists()) lfc.info("-----------")

                    if (terminateUser) AppUserDataResetFunctions().logoutCurrentOrAllUsers(context as AppCompatActivity)
                }
                .fail { error ->

                    lfc.error("======> POST | unRegisterFromPushNotification | FAIL")
                    lfc.error(error)
                    lfc.error("======> POST | unRegisterFromPushNotification | FAIL")

                }
        }
    }

    /**
     * Central request runner. It sends url with the given method and headers through Fuel and
     * returns a promise that resolves with a value whose type depends on method and responseType,
     * or rejects with the failed Response. The method strings are DOWNLOAD, DELETE, UPLOAD, POST,
     * PUT, GETSTRING and GET. Any other string sends nothing and leaves the promise unsettled.
     * Callers that touch views in their handlers post to the UI thread, as other helpers here do
     * with runOnUiThread.
     */
    fun doPromise(
        activityFragment: FragmentActivity,
        headers: Map<String, String>? = mapOf(),
        fileName: String,
        url: String,
        method: String = "GET",
        responseType: String? = "obj",
        imagePath: String? = "",
        imageKeyName: String? = "",
        dataArray: ArrayList<Pair<String, Any>>? = arrayListOf(),
        dataBodyString: String? = "",
        downloadType: String? = "",
        downloadPrefix: String? = "temp",
        downloadSuffix: String? = ".tmp",
        isLogin: Boolean = false,
        onDownloadProgress: ((progress: Int) -> Unit)? = {}
    ): Promise<Any, Response> {
        // Callers pass null for arguments they leave out; null stands for the default.
        val headers = headers ?: mapOf()
        val responseType = responseType ?: "obj"
        val imagePath = imagePath ?: ""
        val imageKeyName = imageKeyName ?: ""
        val dataArray = dataArray ?: arrayListOf()
        val dataBodyString = dataBodyString ?: ""
        val downloadType = downloadType ?: ""
        val downloadPrefix = downloadPrefix ?: "temp"
        val downloadSuffix = downloadSuffix ?: ".tmp"
        val onDownloadProgress = onDownloadProgress ?: { _: Int -> }

        val deferred = deferred<Any, Response>()

        // The application object must be the app's GlobalVariableClass; the cast throws otherwise.
        val globalUser = activityFragment.application as GlobalVariableClass


        // Add-on version gate. For a server instance whose add-on API version was marked invalid,
        // every call not named "getApiVersion" shows the version dialog instead of sending, and
        // the promise is returned unsettled. Cloud users and the getApiVersion call always go
        // ahead.
        if (fileName != "getApiVersion" && !globalUser.validAddOnAPIVersion && !globalUser.getIsCloud()) {
            handleAddonErrorMessages(activityFragment, globalUser)
        } else {
            when (method) {
                "DOWNLOAD" -> {
                    // Only the "download" and "get" types send a request. Any other downloadType
                    // leaves the promise unsettled.
                    when (downloadType) {
                        "download" -> {
                            // Writes the body to a new temp file, named from downloadPrefix and
                            // downloadSuffix, in the default temp directory.
                            Fuel.download(url)
                                .fileDestination { _, _ ->
                                    return@fileDestination File.createTempFile(downloadPrefix, downloadSuffix)
                                }
                                .progress { readBytes, totalBytes ->
                                    val progress = ((readBytes.toDouble() / totalBytes.toDouble()) * 100.0f).toInt()
                                    // For example, 1,048,576 of 4,194,304 bytes gives 25. Each
                                    // progress value is handed to onDownloadProgress on the UI
                                    // thread.
                                    activityFragment.runOnUiThread {
                                        onDownloadProgress(progress)
                                    }
                                }
                                .header(headers)
                                .response { _, response, result ->
                                    val (_, error) = result
                                    // Only status 200 resolves. Any other status, including other
                                    // 2xx codes, rejects with the Response.
                                    if (error == null && response.statusCode == 200) {
                                        deferred.resolve(result.get())
                                    } else {
                                        deferred.reject(response)
                                    }
                                }
                        }
                        "get" -> {
                            // The "get" type keeps the body in memory instead of a file and
                            // resolves with the result's value.
                            url.httpGet()
                                .header(headers)
                                .response { _, response, result ->
                                    val (_, error) = result
                                    if (error == null && response.statusCode == 200) {
                                        deferred.resolve(result.get())
                                    } else {
                                        deferred.reject(response)
                                    }
                                }
                        }
                    }
                }
                "DELETE" -> {
                    // dataBodyString is sent as the DELETE body. On a 200 reply whose object has
                    // no "errors" key, "obj" and "none" resolve with the Response itself, which is
                    // what notifyAction's unsubscribe receives. Any other type, or a failed
                    // status, rejects.
                    url.httpDelete().header(headers).body(dataBodyString)
                        .responseJson { _, response, result ->
                            val (data, error) = result
                            if ((error == null && response.statusCode == 200)) {
                                if (!result.get().obj().has("errors")) {
                                    if (responseType == "string") {
                                        deferred.resolve(data?.array().toString())
                                    } else if (responseType == "obj" || responseType == "none") {
                                        deferred.resolve(response)
                                    } else {
                                        deferred.reject(response)
                                    }
                                }
                            } else {
                                deferred.reject(response)
                            }
                        }
                }
                "UPLOAD" -> {
                    // Uploads imagePath as the multipart part named imageKeyName. On a 200 JSON
                    // object without "errors", "obj" resolves with the Response, "array" with the
                    // reply's array text and any other type with the object's text. An "errors"
                    // key rejects.
                    Fuel.upload(url)
                        .add(FileDataPart(File(imagePath), name = imageKeyName))
                        .header(headers)

                        .responseJson { _, response, result ->
                            val (data, error) = result
                            if ((error == null && response.statusCode == 200)) {
                                if (!result.get().obj().has("errors")) {
                                    if (responseType == "obj") {
                                        deferred.resolve(response)
                                    } else {
                                        if (responseType == "array") deferred.resolve(data?.array().toString())
                                        else deferred.resolve(data?.obj().toString())
                                    }
                                } else {
                                    deferred.reject(response)
                                }

                            } else {
                                deferred.reject(response)
                            }

                        }
                }
                "POST" -> {
                    // A non-empty dataArray is sent as form fields. With an image, the fields go
                    // as multipart parameters next to the file. During login they go through
                    // LoginFormResponseHandler. Otherwise they are sent as a urlencoded form. An
                    // empty dataArray sends dataBodyString as a raw body instead.
                    if (dataArray!!.isNotEmpty()) {
                        if (imagePath.isNotEmpty()) {
                            // The multipart reply resolves with the Response for "obj" and with
                            // the reply object's text for any other type. This branch does not
                            // check for an "errors" key.
                            Fuel.upload(url, parameters = dataArray)
                                .add(FileDataPart(File(imagePath), name = imageKeyName))
                                .header(headers)
                                .responseJson { _, response, result ->
                                    val (data, error) = result
                                    if ((error == null && response.statusCode == 200)) {
                                        if (responseType == "obj") {
                                            deferred.resolve(response)
                                        } else {
                                            deferred.resolve(data?.obj().toString())
                                        }
                                    } else {
                                        deferred.reject(response)
                                    }

                                }
                        } else if (isLogin) {
                            // The login form's answer also carries the session cookies to keep.
                            url.httpPost(dataArray).header(headers).responseJson(LoginFormResponseHandler(this, isLogin, activityFragment, responseType, deferred as Deferred<Any, Any>, url, fileName, dataArray, dataBodyString))
                        } else {
                            url.httpPost(dataArray)
                                .header(headers)
                                .responseJson { request, response, result ->

                                    val (data, error) = result
                                    // A failed status has no parsed result: its body is read from the
                                    // response, so an error reply rejects instead of throwing here.
                                    val responseText = data?.obj() ?: runCatching { JSONObject(String(response.data)) }.getOrDefault(JSONObject())

                                    // An "errors" key is checked before the status code. An errors
                                    // array whose first entry is not the authentication error
                                    // therefore rejects even on a 200 reply.
                                    if (responseText.has("errors")) {
                                        try {
                                            if (responseText.get("errors") is JSONArray) {
                                                val errorArray = responseText.get("errors") as JSONArray
                                                // An authentication error in the first entry ends
                                                // the session. The server's "errms" text is shown,
                                                // this activity is closed and the login screen is
                                                // opened, on the UI thread, as this callback runs
                                                // on the HTTP client's thread. While logging in
                                                // (isLogin), this redirect is skipped.
                                                if (errorArray[0].toString().contains("the Authenticated")) {
                                                    if (!isLogin) activityFragment.runOnUiThread {
                                                        Toast.makeText(activityFragment, responseText.get("errms").toString(), Toast.LENGTH_LONG).show()
                                                        (activityFragment as AppCompatActivity).finish()
                                                        activityFragment.startActivity(Intent(activityFragment, LoginActivity::class.java).putExtra("baseUrl", BuildConfig.baseURLString))
                                                    }
                                                } else {
                                                    deferred.reject(response)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            deferred.reject(response)
                                        }

                                    } else if (error == null && response.statusCode == 200) {
                                        // "array" resolves with the reply's array text. Any other
                                        // type, including createRequestPromise's default "obj",
                                        // resolves with the object's text, which is why that
                                        // caller parses it again with JSONObject.
                                        if (responseType == "array") deferred.resolve(data?.array().toString())
                                        else deferred.resolve(data?.obj().toString())
                                    } else {
                                        deferred.reject(response)
                                    }

                                }
                        }

                    } else {
                        // Without form fields, the body is dataBodyString as given. Callers that
                        // send JSON set the Content-Type header themselves, as
                        // createAPIRequestPromise and getModelsAPI do.
                        url.httpPost()
                            .header(headers)
                            .body(dataBodyString)
                            .responseJson { _, response, result ->
                                val (data, error) = result

                                if ((error == null && response.statusCode == 200)) {
                                    if (!result.get().obj().has("errors")) {
                                        // getModelsAPI, getAvailableActions and getNFeedFieldsData
                                        // use the default "obj", so they read the raw body from
                                        // the resolved Response. "string" callers get the object's
                                        // text instead.
                                        if (responseType == "obj") {
                                            deferred.resolve(response)
                                        } else {
                                            if (responseType == "array") deferred.resolve(data?.array().toString())
                                            else deferred.resolve(data?.obj().toString())
                                        }
                                    } else {
                                        deferred.reject(response)
                                    }

                                } else {
                                    deferred.reject(response)
                                }
                            }
                    }
                }
                "PUT" -> {
                    // PUT mirrors POST without the login branch: multipart when there is an image,
                    // a urlencoded form for other field lists, and a raw dataBodyString body when
                    // there are no fields.
                    if (dataArray!!.isNotEmpty()) {
                        if (imagePath.isNotEmpty()) {
                            Fuel.upload(url, parameters = dataArray)
                                .add(FileDataPart(File(imagePath), name = imageKeyName))
                                .header(headers)
                                .responseJson { _, response, result ->
                                    val (data, error) = result
                                    if ((error == null && response.statusCode == 200)) {
                                        if (responseType == "obj") {
                                            deferred.resolve(response)
                                        } else {
                                            deferred.resolve(data?.obj().toString())
                                        }
                                    } else {
                                        deferred.reject(response)
                                    }
                                }
                        } else {
                            url.httpPut(dataArray)
                                .header(headers)
                                .responseJson { request, response, result ->

                                    val (data, error) = result
                                    val responseText = result.get().obj()

                                    if (responseText.has("errors")) {
                                        try {
                                            if (responseText.get("errors") is JSONArray) {
                                                val errorArray = responseText.get("errors") as JSONArray
                                                // Same authentication handling as the POST form
                                                // branch, but it always applies, because PUT has no
                                                // isLogin exception.
                                                if (errorArray[0].toString().contains("the Authenticated")) activityFragment.runOnUiThread {
                                                    Toast.makeText(activityFragment, responseText.get("errms").toString(), Toast.LENGTH_LONG).show()
                                                    (activityFragment as AppCompatActivity).finish()
                                                    activityFragment.startActivity(Intent(activityFragment, LoginActivity::class.java).putExtra("baseUrl", BuildConfig.baseURLString))
                                                } else {
                                                    deferred.reject(response)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            deferred.reject(response)
                                        }

                                    } else if ((error == null && response.statusCode == 200)) {
                                        if (responseType == "obj") {
                                            deferred.resolve(response)
                                        } else {
                                            deferred.resolve(data?.obj().toString())
                                        }
                                    } else {
                                        deferred.reject(response)
                                    }
                                }
                        }
                    } else {

                        // notifyAction's subscribe call lands here with an empty body. Its "none"
                        // type is not "obj", so it resolves with the reply object's text rather
                        // than the Response.
                        url.httpPut()
                            .header(headers)
                            .body(dataBodyString)
                            .responseJson { _, response, result ->
                                val (data, error) = result
                                if ((error == null && response.statusCode == 200)) {
                                    if (responseType == "obj") {
                                        deferred.resolve(response)
                                    } else {
                                        deferred.resolve(data?.obj().toString())
                                    }
                                } else {
                                    deferred.reject(response)
                                }
                            }
                    }
                }
                "GETSTRING" -> {
                    // GETSTRING resolves with the body as a String, without JSON parsing. Only
                    // status 200 resolves.
                    url.httpGet().header(headers)
                        .responseString { _, response, result ->
                            val (_, error) = result
                            if (error == null && response.statusCode == 200) {
                                deferred.resolve(result.get())
                            } else {
                                deferred.reject(response)
                            }
                        }

                }
                "GET" -> {
                    // The try only catches exceptions raised while building and queuing the
                    // request. Failures reported by the server arrive through the callbacks.
                    try {
                        // A JSON array can't be read as an object, so it is settled by the handler that reads arrays.
                        if (responseType == "array") url.httpGet().header(headers).responseJson(JsonContentResponseHandler(this, responseType, deferred as Deferred<Any, Any>, activityFragment, url, fileName)) else
                        url.httpGet()
                            .header(headers)
                            .responseJson { _, response, result ->
                                val (data, error) = result
                                if ((error == null && response.statusCode == 200)) {
                                    // With the default "obj" type, a GET resolves with the parsed
                                    // JSONObject itself, unlike POST and PUT, which resolve with
                                    // the Response. checkLicence, getTransitionData and
                                    // getNFeedFieldsDataCloud cast the value to JSONObject for
                                    // this reason.
                                    if (!result.get().obj().has("errors")) {
                                        if (responseType == "string") {
                                            deferred.resolve(data?.array().toString())
                                        } else {
                                            if (responseType == "array") deferred.resolve(data?.obj().toString())
                                            else deferred.resolve(data?.obj()!!)
                                        }
                                    } else {
                                        deferred.reject(response)
                                    }
                                } else {
                                    deferred.reject(response)
                                }
                            }
                    } catch (e: Exception) {
                        // An exception rejects with an empty Response built by Fuel, so callers
                        // still get the usual Response type. Logging runs as a background task.
                        deferred.reject(Response.error())
                        doAsync {
                            writeLogs(activityFragment, url, fileName, exception = e)
                            val lfc = LogFileClass(activityFragment)
                            lfc.error("======> doPromise Exception")
                            lfc.exception(e)
                            lfc.error("======> doPromise Exception")
                        }

                    }
                }
                else -> {

                }
            }
        }

        // Returned at once. The deferred is settled later from the request callback, or not at all
        // on the gated and unknown-method paths.
        return deferred.promise
    }


    /**
     * Compares the add-on's reported version with the app's expected API version. A different
     * version that is listed among the compatible versions shows a dismissible notice to update
     * the add-on, and requests stay allowed. A version that is neither equal nor compatible sets
     * validAddOnAPIVersion to false, which makes doPromise hold back later server requests, and
     * shows a notice that can't be cancelled and has no buttons. A matching version shows nothing.
     */
    fun handleAddonErrorMessages(activity: FragmentActivity, globalUser: GlobalVariableClass) {
        if (BuildConfig.apiVersion != globalUser.addOnVersion && BuildConfig.compatibleApiVersions.indexOf(globalUser.addOnVersion) != -1) {
            MaterialDialog(activity).show {
                cornerRadius(literalDp = 10f)
                title(R.string.alert)
                message(R.string.updateAddon)
                positiveButton(R.string.dismiss)
            }
        } else if (BuildConfig.apiVersion != globalUser.addOnVersion && BuildConfig.compatibleApiVersions.indexOf(globalUser.addOnVersion) == -1) {
            globalUser.validAddOnAPIVersion = false
            MaterialDialog(activity).show {
                cornerRadius(literalDp = 10f)
                title(R.string.alert)
                message(R.string.urgentAppUpdate)
                cancelable(false)
            }
        }
    }

    /**
     * Searches the request's participants for searchText using the "array" GET and fills the
     * dialog's list. Each reply item becomes a ParticipantsModel; an item without name, accountId,
     * displayName, emailAddress, active or a 48x48 avatar URL makes the getters throw.
     * ParticipantsManager draws the list on the UI thread, and then the indicator is hidden.
     * Failures go to SearchParticipantsFailureHandler. context must be a non-null
     * AppCompatActivity.
     */
    fun searchRequestParticipants(
        dialog: MaterialDialog,
        searchText: String,
        requestId: String,
        globalUser: GlobalVariableClass?,
        shareWithParticipantsArray: ArrayList<Any>?,
        picasso: Picasso?,
        onProgress: () -> Unit = {},
        onFinish: () -> Unit = {}
    ) {

        val participantData = arrayListOf<Any>()

        val rvParticipants = dialog.getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)
        val aiv_indicator = dialog.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator)

        doPromise(
            context!!,
            mapOf(globalUser!!.userAuthentication),
            "searchRequestParticipants",
            "${globalUser.baseUrl}/rest/servicedesk/1/customer/participants/$requestId/search?q=${searchText}",
            "GET",
            "array"
        )
            .success {

                // The text of the resolved value is the reply array, so it is parsed again here.
                val items = JSONArray(it.toString())
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    participantData.add(
                        ParticipantsModel(
                            id = item.getString("name"),
                            accountId = item.getString("accountId"),
                            displayName = item.getString("displayName"),
                            emailAddress = item.getString("emailAddress"),
                            active = item.getBoolean("active"),
                            selfUrl = item.getString("accountId"),
                            avatarUrl = item.getJSONObject("avatarUrls").getString("48x48"),
                            inComing = false
                        )
                    )
                }

                context.runOnUiThread {
                    ParticipantsManager().displayDialogData(
                        participantData,
                        shareWithParticipantsArray,
                        picasso,
                        rvParticipants,
                        dialog,
                        onProgress = {
                            onProgress()
                        },
                        requestId = requestId,
                        context = context as AppCompatActivity,
                        onFinish = {
                            onFinish()
                        }
                    )

                    aiv_indicator.smoothToHide()
                }

            }
            .fail(SearchParticipantsFailureHandler(this, aiv_indicator))


    }

    // The id may come as a number or as a string
    internal fun getID(item: JSONObject): Any {
        // optInt also parses numeric strings: {"id":41} and {"id":"41"} both give the Int 41,
        // {"id":"a1"} gives the String "a1", and a missing id gives the empty string. An id of 0
        // comes back as the String "0".
        var id: Any = item.optInt("id", 0)
        if (id == 0) {
            id = item.optString("id")
        }
        return id
    }

    /**
     * Shows a dialog with a loading indicator, checks the licence, then loads the issue's
     * transitions and lists them. Each transition becomes a TransitionModel built from its name,
     * its fields object (empty when absent) and the id from getID. Tapping an item calls
     * onItemClick with that transition and issueId. A licence failure goes to
     * TransitionDialogFailureHandler, and a failed transition fetch does nothing.
     */
    fun transitionDialog(activity: FragmentActivity, userInfoModel: UserInfoModel, issueId: String, onItemClick: (TransitionModel, String) -> Unit) {
        val dialog = MaterialDialog(activity)
        dialog.cornerRadius(literalDp = 10f)
        dialog.customView(R.layout.transition_dialog_layout, scrollable = false)
        dialog.show()

        val rvdview = dialog.getCustomView().findViewById<RecyclerView>(R.id.rv_transitions)
        val aivdview = dialog.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator)
        aivdview.visibility = View.VISIBLE

        val transitionData = arrayListOf<Any>()

        // A new instance built with activity gives checkLicence the context it needs, whatever
        // this instance holds. The Room database "user_info" is built here so checkLicence can
        // save the user.
        UtilsClass(activity).checkLicence(
            {

                getTransitionData(activity, userInfoModel, issueId, onSuccess = {
                    it.getJSONArray("values")?.let { it1 ->
                        for (i in 0 until it1.length()) {
                            val jsonObject = it1.getJSONObject(i)

                            transitionData.add(
                                TransitionModel(
                                    jsonObject.getString("name"),
                                    if (jsonObject.has("fields")) {
                                        jsonObject.getJSONObject("fields")
                                    } else {
                                        JSONObject()
                                    },
                                    getID(jsonObject)
                                )
                            )

                        }
                    }


                    if (BuildConfig.isAlertEnabled) {
                        // With alerts enabled, the list is shown only when
                        // LicenceManager.licErrorMessage returns false.
                        if (!LicenceManager().licErrorMessage(activity, aivdview)) {
                            aivdview.smoothToHide()
                            TransitionManager.displayDialogData(items = transitionData, rvTransitions = rvdview, dialog = dialog, activity = activity, onItemClick = {
                                onItemClick(it, issueId)
                            })
                        }
                    } else {
                        aivdview.smoothToHide()
                        TransitionManager.displayDialogData(items = transitionData, rvTransitions = rvdview, dialog = dialog, activity = activity, onItemClick = {
                            onItemClick(it, issueId)
                        })
                    }

                },
                    onFailure = {
                    })
            },
            TransitionDialogFailureHandler(activity, aivdview, dialog),
            userInfoModel,
            Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
        )


    }

    /**
     * Loads the issue's available transitions with the experimental API header. The "obj" GET
     * resolves with a JSONObject, whose "values" array transitionDialog reads. The try only covers
     * exceptions thrown while starting the request.
     */
    fun getTransitionData(activity: FragmentActivity, userInfoModel: UserInfoModel, issueId: String, onSuccess: (JSONObject) -> Unit, onFailure: (Response) -> Unit) {

        try {
            doPromise(
                activity,
                mapOf(userInfoModel.authentication, "X-ExperimentalApi" to "opt-in"),
                "RequestDetailsFragment",
                userInfoModel.url + "/rest/servicedeskapi/request/${issueId}/transition",
                "GET"
            )
                .success {
                    onSuccess(it as JSONObject)
                }
                .fail { error ->
                    onFailure(error)
                }
        } catch (e: Exception) {
            writeLogs(activity, "", "getTransitionData", exception = e)

            val lfc = LogFileClass(activity)
            lfc.error("======> getTransitionData Exception")
            lfc.exception(e)
            lfc.error("======> getTransitionData Exception")
        }
    }

    /**
     * dataBodyString : Every Different model request(API) has different "models" and "options"
     * models and options are all the fields want to change/get
     *
     * Without a globalUser the request goes to baseUrl without authentication.
     */

    fun getModelsAPI(activity: FragmentActivity?, globalUser: GlobalVariableClass? = null, baseUrl: String? = "", fileName: String, dataBodyString: String, isAuthorizationDialogIgnored: Boolean = false, onSuccess: (Any) -> Unit, onFailure: (Response) -> Unit = {}) {

        // Both paths POST dataBodyString as JSON to the customer models endpoint. The default
        // "obj" type resolves with the Response, so its body is parsed here into the JSONObject
        // for onSuccess; a body that is not a JSON object throws in that handler. activity must be
        // non-null.
        when {
            globalUser != null -> {
                doPromise(activityFragment = activity!!, headers = mapOf(globalUser.userAuthentication, "Content-Type" to "application/json"), fileName = fileName, url = globalUser.baseUrl + "/rest/servicedesk/1/customer/models", method = "POST", dataBodyString = dataBodyString)
                        .success {
                            onSuccess(JSONObject(String((it as Response).data)))
                        }
                        // onFailure runs first; a 403 then shows the sign-out dialog (cloud) or
                        // logs in again and repeats the same request.
                        .fail(ModelsApiErrorHandler(this, onFailure, activity, isAuthorizationDialogIgnored, globalUser, baseUrl ?: "", fileName, dataBodyString, onSuccess))
            }
            else -> {
                // Without a globalUser, the request carries no authorization header, and a failure
                // goes straight to onFailure with no retry or dialog.
                doPromise(activityFragment = activity!!, headers = mapOf("Content-Type" to "application/json"), fileName = fileName, url = baseUrl + "/rest/servicedesk/1/customer/models", method = "POST", dataBodyString = dataBodyString)
                        .success { res ->
                            onSuccess(JSONObject(String((res as Response).data)))
                        }
                        .fail { err -> onFailure(err) }
            }
        }
    }

    /**
     * Sets up and shows the share dialog with its participant search view. It first calls
     * onTextChanged to fill the list, with "a" for cloud users and an empty query otherwise.
     * globalUser must be non-null.
     */
    @SuppressLint("InflateParams")
    fun shareWith(activity: FragmentActivity, dialog: MaterialDialog, globalUser: GlobalVariableClass?, onTextChanged: (String) -> Unit, onQueryTextChangeListener: (String?) -> Unit) {
        with(dialog) {
            cornerRadius(literalDp = 10f)
            customView(R.layout.custom_dialog_layout, scrollable = true, noVerticalPadding = true)
            negativeButton(text = activity.getString(R.string.cancel)) { it.dismiss() }
            cancelOnTouchOutside(true)
            show()

            when {
                globalUser!!.isCloud -> onTextChanged("a")
                else -> onTextChanged("")
            }

            // Queries of three or more characters go to the listener
            getCustomView().findViewById<SearchView>(R.id.customDialogSearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting is consumed and does nothing; only typing starts searches.
                override fun onQueryTextSubmit(q: String?): Boolean = true
                override fun onQueryTextChange(newText: String?): Boolean {
                    // For example, "ab" resets the list to the decoy_items array resource, while
                    // "abc" calls onQueryTextChangeListener. Returning false keeps the
                    // SearchView's default handling.
                    if (newText != null && newText.length >= 3) {
                        onQueryTextChangeListener(newText)
                    } else {
                        dialog.listItemsMultiChoice(R.array.decoy_items)
                    }
                    return false
                }
            })
        }
    }

    /**
     * Runs the participant search through a new instance built with activity, so
     * searchRequestParticipants has a context. dialog, issueId and globalUser must be non-null.
     */
    @SuppressLint("InflateParams")
    fun onTextChanged(searchText: String, activity: FragmentActivity, dialog: MaterialDialog?, issueId: String?, globalUser: GlobalVariableClass?, shareWithParticipantsArray: ArrayList<Any>?, picasso: Picasso?, onProgress: () -> Unit, onSuccess: () -> Unit) {
        UtilsClass(activity).searchRequestParticipants(dialog!!, searchText, issueId!!, globalUser!!, shareWithParticipantsArray, picasso, {onProgress()}, {onSuccess()})
    }

    /**
     * Shares the request's portal link, built as baseUrl +
     * /servicedesk/customer/portal/{portalId}/{issueId}, through a chooser with no title.
     * globalUser and its baseUrl must be non-null.
     */
    fun shareTicketLink(activity: FragmentActivity, globalUser: GlobalVariableClass?, portalId: String, issueId: String) {
        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "${globalUser?.baseUrl!!}/servicedesk/customer/portal/$portalId/$issueId")
            type = "text/plain"
            activity.startActivity(Intent.createChooser(this, null))
        }
    }

    /*
    Copy to clipboard the IssueID
     */

    fun copyKeyToClipBord(activity: FragmentActivity, issueId: String) {
        // The issue id is both the clip's label and its text, and a confirmation toast follows.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(issueId, issueId))
        Toast.makeText(activity, activity.getString(R.string.copied), Toast.LENGTH_LONG).show()
    }

    /**
     * Subscribes to the request's notifications with PUT when notifyValue is true, and
     * unsubscribes with DELETE otherwise, always with responseType "none". In doPromise this gives
     * different success values: the PUT resolves with the reply object's text and the DELETE with
     * the Response. activity and globalUser must be non-null.
     */
    fun notifyAction(notifyValue: Boolean, activity: FragmentActivity?, globalUser: GlobalVariableClass?, issueType: String, onSuccess: (Any) -> Unit, onFailure: (Response) -> Unit) {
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
        // The POST body asks for the reqDetails model with the portal id and issue key, for
        // example
        // {"models":["reqDetails"],"options":{"portalId":"3","reqDetails":{"key":"KEY-1"}}}.
        // Success passes on the raw Response from doPromise's "obj" type.
        UtilsClass().doPromise(activityFragment = activity!!, headers = mapOf(globalUser?.userAuthentication!!, "Content-Type" to "application/json"), fileName = "PortalsFragment", url = "${globalUser!!.baseUrl}/rest/servicedesk/1/customer/models", dataBodyString = JSONObject().put("models", JSONArray(arrayListOf("reqDetails"))).put("options", JSONObject().put("portalId", portalId).put("reqDetails", JSONObject().put("key", issueId))).toString(), method = "POST")
                .success { res ->
                    onSuccess(res)
                }
                .fail { err ->
                    onFailure(err)
                }
    }

    /**
     * Loads the details models through getModelsAPI and flattens the reply with JSONFlattener.
     * When the flattened object has the key for the default value of the required resolution
     * comment form field, onInsightSuccess gets the reply and the flattened object. Otherwise
     * onInsightFailure gets the reply alone.
     */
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

    /**
     * Cloud asks for three models, adding portalWebFragments for the create-request page; server
     * instances ask only for reqDetails and portal. Server example with portal "3" and issue
     * "KEY-1":
     * {"models":["reqDetails","portal"],"options":{"portalId":"3","reqDetails":{"key":"KEY-1"},"portal":{"id":"3"}}}.
     */
    private fun getDataBodyString(portalId: String, issueId: String, globalUser: GlobalVariableClass) : String {
        return when {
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
        // Posts a download progress notification under the fixed id 0, so each call replaces the
        // previous one. Each call builds a new notification and posts it from its own new thread.
        val mNotifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mBuilder = NotificationCompat.Builder(context)
        with(mBuilder) {
            setContentTitle(context.getString(R.string.updating)).setContentText(context.getString(R.string.updateProgress)).setSmallIcon(R.drawable.download)
        }

        Thread(Runnable {
            // For example, 300 of 1,200 bytes gives 25 percent. A total of zero or less gives 0
            // instead of dividing by zero.
            val percentComplete = if (totalBytesToDownload > 0) (bytesDownloaded * 100 / totalBytesToDownload).toInt() else 0
            with(mBuilder) {
                setProgress(100, percentComplete, false)
                // The notification stays ongoing, so it can't be swiped away, until all bytes have
                // arrived.
                setOngoing(bytesDownloaded < totalBytesToDownload)
                setPriority(NotificationCompat.PRIORITY_HIGH)
            }
            mNotifyManager.notify(0, mBuilder.build())
            // Once the download is complete, the notification is removed right after its last
            // update.
            if (bytesDownloaded >= totalBytesToDownload) {
                mNotifyManager.cancel(0)
            }
        }).start()
    }

    /**
     * Logs in by posting the login form (user name, password and the cookie flag) with isLogin
     * true, so doPromise hands the reply to LoginFormResponseHandler. A resolved Response with
     * status 302 starts the second login step, passing the Set-Cookie header text, the URL and the
     * credentials, and calls onLoginSuccess. Any rejection calls onLoginFail on the UI thread.
     */
    fun doLogin(activity: AppCompatActivity, fileName: String, baseUrl: String, userName: String, password: String, onLoginSuccess: () -> Unit, onLoginException: () -> Unit = {}, onLoginModelFail: (Response) -> Unit = {}, onLoginFail: () -> Unit = {},): Unit {
        UtilsClass().doPromise(activityFragment = activity, fileName = fileName, url = "$baseUrl/servicedesk/customer/user/login", method = "POST", dataArray = arrayListOf("os_username" to userName, "os_password" to password, "os_cookie" to "true"), isLogin = true)
                .success { res ->
                    if (res is Response && res.statusCode == 302) {
                        Intent(activity, LoginActivityPart2Jiraservicedesk::class.java).let { secondIntent ->
                            secondIntent.putExtra("specialCookie", res.headers["Set-Cookie"].toString())
                            secondIntent.putExtra("orgURL", baseUrl)
                            secondIntent.putExtra("userName", userName)
                            secondIntent.putExtra("pass", password)
                            activity.startActivity(secondIntent)
                            // The second step opens without a transition animation.
                            activity.overridePendingTransition(0, 0)
                            onLoginSuccess()
                        }
                    } else {
                        // Any other successful status goes on to the models request with the
                        // session cookies, which stores the user.
                        LoginRequest(this, activity, baseUrl, userName, password, onLoginSuccess, onLoginException, onLoginModelFail).invoke(res)
                    }
                }
                .fail { activity.runOnUiThread { onLoginFail() } }
    }

    /**
     * POSTs dataBodyString with the caller's headers to baseUrl, which is the full endpoint URL.
     * The "obj" type resolves with the Response, whose body is parsed into the JSONObject for
     * onSuccess. A null fileName falls back to "ScreenFields".
     */
    fun getNFeedFieldsData(activity: AppCompatActivity, fileName: String? = "ScreenFields", baseUrl: String, headers: Map<String, String>, dataBodyString: String, onSuccess: (JSONObject) -> Unit, onFail: (Response) -> Unit = {}): Unit {
        UtilsClass().doPromise(activityFragment = activity, fileName = fileName ?: "ScreenFields", url = baseUrl, dataBodyString = dataBodyString, headers = headers, method = "POST")
                .success { res ->
                    onSuccess(JSONObject(String((res as Response).data)))
                }
                .fail { err ->
                    onFail(err)
                }
    }

    /**
     * The cloud variant sends a GET without a body; doPromise's GET resolves with the parsed
     * object directly.
     */
    fun getNFeedFieldsDataCloud(activity: AppCompatActivity, fileName: String? = "ScreenFields", baseUrl: String, headers: Map<String, String>, onSuccess: (JSONObject) -> Unit, onFail: (Response) -> Unit = {}): Unit {
        UtilsClass().doPromise(activityFragment = activity, fileName = fileName ?: "ScreenFields", url = baseUrl, headers = headers, method = "GET")
                .success { res ->
                    // A GET resolves the parsed JSONObject itself.
                    onSuccess(res as JSONObject)
                }
                .fail { err ->
                    onFail(err)
                }
    }

    // Collects the values of the fields whose ids are listed in directParent
    fun getNFeedFormData(directParent: JSONArray?, fieldsArray: ArrayList<Any>?): JSONObject {
        // For each id in directParent, the fields are scanned, and a match stores its value under
        // its field id, always inside a JSONArray. Select and picker fields store one string
        // holding {"inputValues":[...]}: a SingleSelectField "cf1" with "10" selected gives
        // {"cf1":["{\"inputValues\":[\"10\"]}"]}. Text, date and radio fields store the plain
        // value. A null or empty directParent returns an empty object; otherwise fieldsArray must
        // be non-null. A later match for the same id overwrites the earlier one.
        val formData = JSONObject()
        if (directParent != null) {
            if (directParent.length() > 0) {
                for (j in 0 until directParent.length()) {
                    for (i in 0 until fieldsArray!!.size) {

                        if (fieldsArray[i] is MultilineTextField) {
                            if ((fieldsArray[i] as MultilineTextField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as MultilineTextField).fieldId, JSONArray().put((fieldsArray[i] as MultilineTextField).value))
                        } else if (fieldsArray[i] is SingleSelectField) {
                            if ((fieldsArray[i] as SingleSelectField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as SingleSelectField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as SingleSelectField).selectedID)).toString()))
                        } else if (fieldsArray[i] is DateTimeField) {
                            if ((fieldsArray[i] as DateTimeField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as DateTimeField).fieldId!!, JSONArray().put((fieldsArray[i] as DateTimeField).value))
                        } else if (fieldsArray[i] is SingleUserPickerField) {
                            if ((fieldsArray[i] as SingleUserPickerField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as SingleUserPickerField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as SingleUserPickerField).selectedID)).toString()))
                        } else if (fieldsArray[i] is MultiUserPickerField) {
                            if ((fieldsArray[i] as MultiUserPickerField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as MultiUserPickerField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as MultiUserPickerField).selectedID)).toString()))
                        } else if (fieldsArray[i] is LabelField) {
                            if ((fieldsArray[i] as LabelField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as LabelField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as LabelField).selectedID)).toString()))
                        } else if (fieldsArray[i] is MultiSelectField) {
                            if ((fieldsArray[i] as MultiSelectField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as MultiSelectField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as MultiSelectField).selectedIDs)).toString()))
                        } else if (fieldsArray[i] is CheckBoxesField) {
                            if ((fieldsArray[i] as CheckBoxesField).fieldId == directParent.getString(j)) {
                                val idsList: ArrayList<Any> = ArrayList()
                                for (k in 0 until (fieldsArray[i] as CheckBoxesField).selectedID.size) {
                                    idsList.add((fieldsArray[i] as CheckBoxesField).selectedID[k])
                                }
                                // The selected ids are copied into a list, and that list is put
                                // into the array as a single element.
                                formData.put((fieldsArray[i] as CheckBoxesField).fieldId!!, JSONArray().put(idsList))
                            }
                        } else if (fieldsArray[i] is RadioSelectField) {
                            if ((fieldsArray[i] as RadioSelectField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as RadioSelectField).fieldId!!, JSONArray().put((fieldsArray[i] as RadioSelectField).selectedID.toString()))
                        } else if (fieldsArray[i] is ReadOnlyTextField) {
                            if ((fieldsArray[i] as ReadOnlyTextField).fieldId == directParent.getString(j)) {
                                // Only the first selected id is sent, and the field is left out
                                // when nothing is selected.
                                if ((fieldsArray[i] as ReadOnlyTextField).selectedIds.size > 0)
                                    formData.put(
                                            (fieldsArray[i] as ReadOnlyTextField).fieldId,
                                            JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as ReadOnlyTextField).selectedIds[0])).toString())
                                    )
                            }
                        }
                    }
                }
            }
        }
        return formData
    }

    /**
     * Searches request types that match searchQuery, limited to resultLimit and, unless
     * serviceDeskID is 0, to that service desk. It uses a direct Fuel GET, outside doPromise and
     * its version gate. The parsed reply resolves the promise and is then saved through
     * Utility.saveData under REQUEST_TYPE_FOR_KB_ARTICLES. Without a parsed value, the promise
     * rejects with the FuelError.
     */
    fun getRequestsTypesForKbArticles(activity: FragmentActivity?, baseUrl: String, searchQuery: String, serviceDeskID: Int, fileName: String, resultLimit: Int = 20, globalUser: GlobalVariableClass): Promise<JSONObject, Exception> {

        val deferred = deferred<JSONObject, Exception>()

        val url = if (serviceDeskID != 0) {
            "$baseUrl/rest/servicedesk/search/1/search/request-type?query=$searchQuery&resultLimit=$resultLimit&serviceDeskId=$serviceDeskID"
        } else {
            "$baseUrl/rest/servicedesk/search/1/search/request-type?query=$searchQuery&resultLimit=$resultLimit"
        }

        url.httpGet().header(globalUser.userAuthentication).responseJson { _, _, result ->
            val (value, error) = result

            if (value != null) {
                deferred.resolve(value.obj())
                Utility().saveData(UtilsContants.REQUEST_TYPE_FOR_KB_ARTICLES, value.obj(), fileName, activity)
            } else {
                deferred.reject(error!!)
            }
        }

        return deferred.promise
    }

    /**
     * Searches knowledge base articles one page at a time. A non-empty projectId searches that
     * project's articles; an empty one uses the shared search endpoint. The parsed reply resolves
     * the promise and is saved under KB_SEARCH_RESULT; otherwise the FuelError rejects it.
     */
    fun getKbSearchResult(activity: FragmentActivity?, baseUrl: String, searchQuery: String, fileName: String, resultsPerPage: Int = Constants.PAGE_LIMITATION, pageNumber: Int = 1, projectId: String = "", globalUser: GlobalVariableClass): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()

        val url = if (projectId.isNotEmpty()) {
            "$baseUrl/rest/servicedesk/knowledgebase/latest/articles/search?project=$projectId&resultsPerPage=$resultsPerPage&pageNumber=$pageNumber&query=$searchQuery"
        } else {
            "$baseUrl/rest/servicedesk/knowledgebase/latest/articles/shared/search?resultsPerPage=$resultsPerPage&pageNumber=$pageNumber&query=$searchQuery"
        }

        url.httpGet().header(globalUser.userAuthentication).responseJson { _, _, result ->
            val (value, error) = result

            if (value != null) {
                deferred.resolve(value.obj())
                Utility().saveData(UtilsContants.KB_SEARCH_RESULT, value.obj(), fileName, activity)
            } else {
                deferred.reject(error!!)
            }
        }

        return deferred.promise
    }

    /**
     * Runs both searches at once and waits for both with Kovenant's all. onSuccess gets the
     * request types reply first and the article search second, in argument order, and a failure of
     * either goes to onFailure. resultLimit is used both as the request type limit and as the
     * article page size.
     */
    fun getKbArticles(activity: FragmentActivity?, baseUrl: String, searchQuery: String, serviceDeskID: Int, fileName: String, resultLimit: Int = Constants.PAGE_LIMITATION, pageNumber: Int = 1, projectId: String = "", globalUser: GlobalVariableClass, onSuccess: (requestsTypesForKbArticles: JSONObject, kbSearchResult: JSONObject) -> Unit, onFailure: (error: Exception) -> Unit) {
        all(getRequestsTypesForKbArticles(activity, baseUrl, searchQuery, serviceDeskID, fileName, resultLimit, globalUser),
                getKbSearchResult(activity, baseUrl, searchQuery, fileName, resultLimit, pageNumber, projectId, globalUser))
                .success { (requestsTypesForKbArticles, kbSearchResult) ->
                    onSuccess(requestsTypesForKbArticles, kbSearchResult)
                }.fail { error ->
                    onFailure(error)
                }
    }

    /**
     * Appends list rows to arrayItems and returns that same list. On a first page (isLoadMore
     * false) it adds a "send request about" header, one RequestListModel per request type, an
     * articles header and one KnowledgeBaseArticlesModels per result. With isLoadMore true, only
     * article rows are appended. For example, a first page with 2 request types and 3 results adds
     * 1 + 2 + 1 + 3 = 7 rows. A null argument skips its section and its header.
     */
    fun buildKbArticlesAdapter(activity: FragmentActivity, requestsTypesForKbArticles: JSONObject?, kbSearchResult: JSONObject?, userInfoModel: UserInfoModel, arrayItems: ArrayList<Any> = ArrayList(), isLoadMore: Boolean = false): ArrayList<Any> {
        if (requestsTypesForKbArticles != null && !isLoadMore) {
            arrayItems.add(RequestGroupModel(activity.getString(R.string.sendRequestAbout), "", "#EFEFEF"))
            requestsTypesForKbArticles.optJSONArray("requestTypes")
                    ?.let { requestTypesArray ->
                        (0 until requestTypesArray.length())
                                .forEach { i ->

                                    val requestTypeObj = requestTypesArray.getJSONObject(i)

                                    val requestTypeId = requestTypeObj.optInt("id", 0)
                                    val namePage = requestTypeObj.optString("portalName", "")
                                    val helpText = requestTypeObj.optString("description", "")
                                    // The icon is a full URL on cloud and a relative path on
                                    // server; see getRequestTypeImage.
                                    val imageUrl = Companion.getRequestTypeImage(activity, requestTypeObj, userInfoModel)
                                    val issueType = requestTypeObj.optInt("issueType")

                                    arrayItems.add(RequestListModel(requestTypeId, namePage, helpText, imageUrl, issueType, requestTypeObj))

                                }
                    }

        }


        kbSearchResult?.let { objKbSearchResult ->
            if (!isLoadMore)
                arrayItems.add(RequestGroupModel(activity.getString(R.string.articles), "", "#EFEFEF"))
            objKbSearchResult.optJSONArray("results")
                    ?.let { resultsArray ->
                        (0 until resultsArray.length())
                                .forEach { i ->

                                    val resultObj = resultsArray.getJSONObject(i)

                                    val oId = resultObj.optInt("id", 0)
                                    // Only the &amp; entity is decoded in titles.
                                    val title = resultObj.optString("title", "").replace("&amp;", "&")
                                    val space = resultObj.optString("portalName", "")
                                    val bodyText = resultObj.optString("bodyTextHighlights", "")
                                    // The article link is appLinkUrl followed by url, and either
                                    // part may be empty.
                                    val url = resultObj.optString("appLinkUrl", "") + resultObj.optString("url", "")

                                    arrayItems.add(KnowledgeBaseArticlesModels(oId, title, space, bodyText, url))
                                }
                    }

        }

        return arrayItems
    }

    fun getDetailsData(activity: FragmentActivity, globalUser: GlobalVariableClass?, portalId: String?, issueId: String?, onDetailsSuccess: (fields: JSONObject, requestTabs: JSONArray, submitData: JSONObject) -> Unit, onDetailsFail: (err: Response) -> Unit) {
        // globalUser, portalId and issueId must be non-null here. The models data always comes
        // first; only the Insight path also passes the flattened models, and no path fills the
        // tabs array.
        getDetails(activity, globalUser!!, portalId!!, issueId!!, { fields, submitData ->
            onDetailsSuccess(fields as JSONObject, JSONArray(), submitData as JSONObject)
        }, { fields ->
            onDetailsSuccess(fields as JSONObject, JSONArray(), JSONObject())
        }, { err ->
            onDetailsFail(err)
        })
    }

    /**
     * Logs a failed create-screen models request. A 401 means the session is no longer accepted,
     * so the sign-out dialog is shown as well.
     */
    fun checkServerResponse(statusCode: Int, url: String, bodyData: String, fragment: Fragment) {
        LogFileClass(fragment.activity).apply {
            error("======> checkServerResponse $statusCode | $url")
            error(bodyData)
        }
        if (statusCode == 401) fragment.activity?.runOnUiThread { showUnauthorizedDialog(fragment.requireActivity()) }
    }

    /**
     * load an image into the container with picasso
     * @param imageURL
     * @param placeholderIcon
     * @param imageContainer
     * @param onFailure
     * @param onSuccess
     */
    fun loadPicassoImage(activity: FragmentActivity?, imageURL: String, placeholderIcon: Int, errorMessage: String,
                         imageContainer:ImageView?,picasso: Picasso?,globalUser:GlobalVariableClass?,
                         onFailure: (Exception) -> Unit = {},onSuccess: () -> Unit = {}){
        // Loads imageURL scaled to fill the container and centre-cropped, showing placeholderIcon
        // while loading and on error. A null picasso does nothing. The result goes to
        // PicassoImageCallback along with the error message and the URL.
        picasso?.load(imageURL)?.fit()?.centerCrop()?.placeholder(placeholderIcon)?.error(placeholderIcon)?.
        into(imageContainer, PicassoImageCallback(this, activity, errorMessage, imageContainer, placeholderIcon, imageURL, globalUser, onFailure, onSuccess))
    }

    companion object {
        /**
         * Whether url is on the instance's own host, the only one that gets the user's credentials.
         * Host match ignores case. A missing, unparsable or host-less instance URL returns false.
         */
        fun isInstanceHost(url: URL, instanceUrl: String?): Boolean {
            if (instanceUrl == null) return false
            val instanceHost = try {
                URL(instanceUrl).host
            } catch (e: MalformedURLException) {
                return false
            }
            // Only the host is compared, so scheme, port and path don't matter, and a subdomain of
            // the instance host does not match.
            return !instanceHost.isNullOrEmpty() && url.host.equals(instanceHost, ignoreCase = true)
        }

        /**
         * Builds an HTTP Basic authorization value from "user:password", encoded with charset
         * (ISO-8859-1 by default) and Base64 without line breaks. For example, user "a" and
         * password "b" give "a:b" and "Basic YTpi". Characters the charset can't encode are
         * replaced when the text is turned into bytes.
         */
        fun authentication(userName: String = "",
            password: String = "",
            charset: Charset = StandardCharsets.ISO_8859_1): String {

            val value = "$userName:$password"
            return "Basic " + Base64.encodeToString(value.toByteArray(charset),
                Base64.NO_WRAP)

        }
        /**
         * get screen width
         * @param context
         * @return int
         */

        fun getScreenWidthFragment(context: Context): Int {
            // context must be an AppCompatActivity; the result is the default display's width in
            // pixels.
            val displaymetrics = DisplayMetrics()
            (context as AppCompatActivity).windowManager
                .defaultDisplay
                .getMetrics(displaymetrics)
            return displaymetrics.widthPixels
        }
        /**
         * get search field
         * @param searchView
         * @param searchHint
         * @param onTextChanged
         */
        fun applySearchField(searchView: SearchAnimationToolbar, searchHint: String, onTextChanged: (String) -> Unit,
                             onCollapse: () -> Unit = {},
                             onClear: (() -> Unit)?  = null)
        {
            // Debounces search input. Each change cancels the pending check and schedules it 1000
            // ms later, so onTextChanged gets the last query once typing pauses. For example, "a"
            // at 0 ms and then "ab" at 300 ms cancels the first check; the second runs at 1300 ms,
            // where 1300 > 300 + 1000 - 500, and passes "ab". Cancelling the query calls onClear,
            // or onTextChanged("") when onClear is null.
            val handler = Handler(Looper.getMainLooper())
            val delay = 1000L // milliseconds
            // lastTextEdit and currentString belong to this call's closure and are shared by the
            // listener and the checker, so each applySearchField call debounces on its own.
            var lastTextEdit = 0L
            var currentString =""
            val inputFinishChecker = Runnable {
                if (System.currentTimeMillis() > lastTextEdit + delay - 500) {
                    onTextChanged.invoke(currentString)
                }
            }
            searchView.setSearchHint(searchHint)
            searchView.visibility = View.VISIBLE
            // The toolbar is focused and opened 100 ms later, after it has been made visible.
            Handler(Looper.getMainLooper()).postDelayed(          Runnable {
                searchView.requestFocus();
                searchView.show(true);
            }, 100)
            searchView.setOnSearchQueryChangedListener(object :SearchAnimationToolbar.OnSearchQueryChangedListener{
                override fun onSearchQueryChanged(query: String, isCancelled: Boolean) {
                    if(isCancelled == false){
                        currentString = query
                        handler.removeCallbacks(inputFinishChecker)
                        lastTextEdit = System.currentTimeMillis()
                        handler.postDelayed(inputFinishChecker, delay)
                    }else{
                        if(onClear != null){
                            onClear.invoke()
                        }else{
                            onTextChanged.invoke("")
                        }
                    }
                }
            })
            // Collapsing the search action calls onCollapse. Both expand and collapse are allowed
            // to go ahead.
            MenuItemCompat.setOnActionExpandListener(
                searchView.searchToolbar.menu.findItem(R.id.lib_search_toolbar_action_filter_search),
                object : MenuItemCompat.OnActionExpandListener {

                    override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                        return true
                    }
                    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                        onCollapse.invoke()
                        return true

                    }
                })

        }

        fun getImage(iconId: String?, context: Context): String {
            // Returns a path relative to the instance, to be appended to its base URL. Unless the
            // app name resource equals one fixed name, the request type avatar kind is used; for
            // that name, the issue type kind is used. Example: iconId "10500" gives
            // /servicedesk/customershim/secure/viewavatar?avatarType=SD_REQTYPE&avatarId=10500&format=png.
            return "${if(context.getString(R.string.app_name) != "Samplecare") "/servicedesk/customershim/secure/viewavatar?avatarType=SD_REQTYPE&avatarId=" else "/servicedesk/customershim/secure/viewavatar?avatarType=issuetype&avatarId=" }$iconId&format=png"
        }
        /**
         * error handler
         * @param context
         * @param itemsCount
         * @param apiCall
         * @param response
         * @param emptyStateID
         */
        fun errorHandler(context: Context,itemsCount:Int,apiCall:String,response:Response, emptyStateID:ProgressConstraintLayout? = null,globalUser:GlobalVariableClass?,restartAPI:()->Unit){
            // When items are already on screen (itemsCount not 0), the error appears in an alert
            // whose message getErrorData works out in a background task. With an empty list, the
            // status picks the empty-state view. 401 shows the authorization message. 403 shows
            // the sign-out dialog on cloud, or silently logs in again with the stored credentials
            // on server. 404 shows a permission message for "getRequestLists" and "getRequests"
            // only. Every other status, -1 included, shows the no-connection view. emptyStateID
            // must be non-null on these paths.
            if (itemsCount != 0) {
                MaterialDialog(context).show {
                    this.cornerRadius(10f)
                    title(R.string.alert)
                    doAsync {
                        val message = getErrorData(context,response, R.string.connectionError)
                        this@show.message(text = message)
                    }
                    positiveButton(R.string.ok)
                }
            } else {
                when (response.statusCode){
                    401 -> {
                        emptyStateID!!.showEmpty(R.drawable.no_result,context.getString(R.string.authorizationTitle),context.getString(R.string.authorizationMessage))
                    }
                    403 -> {
                        if((context as AppCompatActivity).application?.let { (it as GlobalVariableClass).isCloud  }!! ){
                            showUnauthorizedDialog(context)
                        }else{
                            // Only onLoginSuccess is given, and it reruns the failed call through
                            // restartAPI; login failures fall to doLogin's empty defaults.
                            // globalUser must be non-null.
                            UtilsClass().apply { this.doLogin(context, "CommonFunctions - errorHandler", globalUser!!.baseUrl, globalUser.userName, globalUser.userPassword, { restartAPI.invoke() }) }
                        }
                    }
                    404 -> {
                        when (apiCall){
                            "getRequestLists" -> {
                                emptyStateID!!.showEmpty(R.drawable.no_result,context.getString(R.string.permissionTitle),context.getString(R.string.customerRequestsError))
                            }
                            "getRequests" -> {
                                emptyStateID!!.showEmpty(R.drawable.no_result,context.getString(R.string.permissionTitle),context.getString(R.string.customerRequestsError))
                            }
                        }
                    }
                    else -> {
                        when(response.statusCode){
                            -1 -> {emptyStateID!!.showEmpty(R.drawable.no_internet_connection,context.getString(R.string.noConnectionTitle),context.getString(R.string.unableToConnect))}
                            else -> {emptyStateID!!.showEmpty(R.drawable.no_internet_connection,context.getString(R.string.noConnectionTitle),context.getString(R.string.unableToConnect))}
                        }
                    }
                }
            }
        }
        /**
         * un authorized Dialog
         * @param context
         */
        fun showUnauthorizedDialog(context: Context){
        // Sign out logs the user out of GlobalVariableClass, opens the login screen with the
        // configured base URL and finishes the current activity, so context must be an
        // AppCompatActivity. Dismiss only closes the dialog.
        MaterialDialog(context).show {
            this.cornerRadius(10f)
            title(R.string.authorizationTitle)
            message(R.string.authorizationMessage)
            positiveButton(R.string.signout) { (context as AppCompatActivity).application.let {
                (it as GlobalVariableClass).logOut()
            }
                context.startActivity(Intent(context, LoginActivity::class.java).putExtra("baseUrl", BuildConfig.baseURLString))
                context.finish()
            }
            negativeButton(R.string.dismiss) {  }
        }
    }
        /**
         * get Error string
         * @param response
         * @return String
         */
        fun getErrorData(context: Context?,response: Response?, stringID:Int,exception :Exception? = null):String?{

            // Works out a message from a failed Response body, checking in this order. An "errors"
            // array puts each entry's errorMessage on its own line; "errorMessages" returns its
            // value as text; "errorMessage" returns that string; anything else gives the stringID
            // text. For example, {"errors":[{"errorMessage":"A"},{"errorMessage":"B"}]} gives
            // "A\nB\n", and an empty errors array gives the stringID text. An empty body gives the
            // exception's text or the stringID text, and a null response gives the empty string. A
            // body that isn't JSON throws.
            var getErrorData: String? = ""

            if(response != null){
                getErrorData = if(response.data.isNotEmpty()){
                    when {
                            JSONObject(String(response.data,Charsets.UTF_8)).has("errors") -> {
                                if(JSONObject(String(response.data,Charsets.UTF_8)).optJSONArray("errors")!!.length() != 0){
                                    var fullMessage = ""
                                    JSONObject(String(response.data,Charsets.UTF_8)).optJSONArray("errors")!!.let {
                                        for(i in 0 until it.length()){
                                            // An entry without errorMessage falls back to the
                                            // stringID text; context must be non-null here.
                                            fullMessage += it.optJSONObject(i).optString("errorMessage",context?.getString(stringID)!!) +"\n"
                                        }
                                    }
                                    fullMessage
                                }else{
                                    context?.getString(stringID)
                                }
                            }
                            JSONObject(String(response.data,Charsets.UTF_8)).has("errorMessages") -> {
                                JSONObject(String(response.data,Charsets.UTF_8)).optString("errorMessages",context?.getString(stringID)!!)
                            }
                            JSONObject(String(response.data,Charsets.UTF_8)).has("errorMessage") -> {
                                JSONObject(String(response.data,Charsets.UTF_8)).optString("errorMessage",context?.getString(stringID)!!)
                            }
                            else -> {
                                context?.getString(stringID)
                            }
                        }
                }else{
                    if(exception != null){
                        exception.toString()}else{ context?.getString(stringID)
                    }
                }
            }
            return getErrorData
        }
        /**
         * write logs
         * @param url
         * @param fileName
         * @param response
         * @param isError logs as an error when true
         * @param postData
         * @param exception
         */
        fun writeLogs(context: Context?,url:String,fileName:String,response: Response? = null, isError:Boolean=false, postData:Any? = null, exception:Exception? = null){
            // Six-argument calls pass the exception as postData; it is logged as the exception.
            val exception = exception ?: postData as? Exception
            // Writes one of three log shapes. With isError true, it logs the URL, file name,
            // optional postData, status, response message and full Response as errors. Otherwise,
            // with an exception, it logs the same details plus the exception message, or only the
            // message when url is empty. With neither, the call is logged as a success with URL,
            // file name and status.
            val logFile = LogFileClass(context)
            if(isError){
                logFile.error("======> Response Error $url")
                logFile.error("======> File Name $fileName")
                if(postData != null){
                    logFile.error("===> Post Data <===")
                    logFile.error("$postData")
                    logFile.error("===> Post Data <===")
                }
                logFile.error("Status : ${response?.statusCode}")
                // A null response also passes this test, so the received error is printed as
                // "null".
                if(response?.responseMessage != ""){
                    logFile.error("Error Received : ${response?.responseMessage}")
                }
                logFile.error("Full Response : $response")
                logFile.error("======> Response Error $url")
            }else{
                if(exception != null){
                    if(url.isNotEmpty()){
                        logFile.error("======> Exception $url")
                        logFile.error("======> File Name $fileName")
                        if(postData != null){
                            logFile.error("===> Post Data <===")
                            logFile.error("$postData")
                            logFile.error("===> Post Data <===")
                        }
                        logFile.error("Status : ${response?.statusCode}")
                        if(response?.responseMessage != ""){
                            logFile.error("Error Received : ${response?.responseMessage}")
                        }
                        logFile.error("Full Response : $response")
                        logFile.error("Exception Message : ${exception.message}")
                        logFile.error("======> Exception $url")
                    }else{
                        logFile.error("Exception Message : ${exception.message}")
                    }
                }else{
                    logFile.info("======> Response Success $url")
                    logFile.info("======> File Name $fileName")
                    logFile.info("Status : ${response?.statusCode}")
                    logFile.info("======> Response Success $url")
                }
            }

        }
        /**
         * Returns true when the version stored in preferences, with any "-" suffix dropped, is
         * lower than or equal to version, compared by major, minor and patch number. For example,
         * a stored "8.5.3-x" is true against "8.5.3" or "8.6.0" and false against "8.4.9". With
         * nothing stored, "0.0.0" is used. Both versions need at least three numeric parts, or
         * parsing throws.
         */
        fun checkVersionIfLessThen(version: String, context: Context): Boolean {
            val sharedPref = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
            val thisOne = sharedPref?.getString("jiraVersion", "0.0.0")
            val list:List<String> = thisOne?.split("-")?.get(0)?.split(".")!!
            val nextOne = version.split(".")
            return  (list[0].toInt() < nextOne[0].toInt() ||
                    (list[0].toInt() == nextOne[0].toInt() && list[1].toInt() < nextOne[1].toInt()) ||
                    (!(list[0].toInt() == nextOne[0].toInt() && list[1].toInt() > nextOne[1].toInt()) &&
                    ((list[0].toInt() == nextOne[0].toInt() && list[1].toInt() == nextOne[1].toInt() && list[2].toInt() < nextOne[2].toInt()) ||
                    (!(list[0].toInt() == nextOne[0].toInt() && list[1].toInt() == nextOne[1].toInt() && list[2].toInt() > nextOne[2].toInt())
                    && (list[0].toInt() == nextOne[0].toInt() && list[1].toInt() == nextOne[1].toInt() && list[2].toInt() == nextOne[2].toInt())))))
        }

        // Companion helpers for permissions, tooltips, file provider sharing, licence dialogs
        // and folder and cache sizes.
        fun requestPermissions(
                activity: AppCompatActivity,
                listOfPermissions: Array<String>,
                onSuccess: () -> Unit = { },
                onDenied: () -> Unit = { }) =
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, listOfPermissions, object : PermissionsResultAction() {
                    // Only permissions not yet granted are requested, through the grant library's
                    // PermissionsManager; a grant calls onSuccess.
                    override fun onGranted() {
                        onSuccess()
                    }

                    // A denial calls onDenied without passing on the denied permission's name.
                    override fun onDenied(permission: String?) {
                        onDenied.invoke()
                    }
                })

        fun showToolTip(
                context: Context,
                description: Spanned,
                anchorView: View,
                rootView: ViewGroup,
                tooltipAnimation: TooltipAnimation = TooltipAnimation(4, 600, false),
                autoAdjustable: Boolean = true,
                tooltip: Tooltip.Tip = Tooltip.Tip(100, -2, Color.parseColor("#5C77C5"), 10)) {

            // Inflates the tooltip layout without a parent and sets description as spannable text
            // so its spans are kept. The tooltip is then anchored to anchorView and drawn inside
            // rootView with the given tip and animation.
            val view = LayoutInflater.from(context).inflate(R.layout.tool_tip_layout, null)
            view.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_toolTip).setText(description, TextView.BufferType.SPANNABLE)

            Tooltip.Builder(context)
                    .anchor(anchorView)
                    .content(view)
                    .into(rootView)
                    .withTip(tooltip)
                    .autoAdjust(autoAdjustable)
                    .animate(tooltipAnimation)
                    .show()
        }

        fun handleFileProvider(
                context: Context, filePath: String, dataAndType: String = "image/*",
                intentActions: String = Intent.ACTION_VIEW,
                intentFlag: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION,
                providerAuthority: String = "com.infosysta.mobile.mfjsdp.app4legalSupport.provider") {

            //This method expects a file path; the content Uri is built through the FileProvider

            try {
                // Opens filePath through a content URI from the FileProvider with the given
                // authority. getUriForFile throws for paths outside the provider's configured
                // paths, and such exceptions are logged here rather than thrown. The intent's
                // flags are replaced by intentFlag, which by default grants read permission on the
                // URI. Nothing starts when no app can handle the intent.
                val intent = Intent(intentActions)
                val contentUri = FileProvider.getUriForFile(context, providerAuthority, File(filePath))
                intent.flags = intentFlag
                intent.setDataAndType(contentUri, dataAndType)
                if (intent.resolveActivity(context.packageManager) != null) {
                    // Up to API 25, NEW_TASK is added and the context starts the activity
                    // directly. Later versions start it through ActivityCompat.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent, null)
                    } else {
                        ActivityCompat.startActivity(context, intent, null)
                    }
                }
            } catch (exception: Exception) {
                writeLogs(context, "", "handleFileProvider", null, false, null, exception)
                val lfc = LogFileClass(context)
                lfc.error("======> handleFileProvider Exception")
                lfc.exception(exception)
                lfc.error("======> handleFileProvider Exception")
            }
        }

        fun handleShareFileProvider(
                context: Context, filePath: String, intentChooserTitle: String,
                dataAndType: String = "image/*", intentActions: String = Intent.ACTION_SEND,
                providerAuthority: String = "com.infosysta.mobile.mfjsdp.app4legalSupport.provider") {

            // Sends the file as EXTRA_STREAM. Up to API 25 the intent starts directly; later
            // versions show a chooser titled intentChooserTitle. Exceptions from the FileProvider
            // are not caught here.
            val intent = Intent(intentActions)
            val attUri: Uri = FileProvider.getUriForFile(context, providerAuthority, File(filePath))
            intent.type = dataAndType
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(Intent.EXTRA_STREAM, attUri)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                context.startActivity(intent, null)
            } else {
                ActivityCompat.startActivity(context, Intent.createChooser(intent, intentChooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null)
            }
        }

        fun loseFocus(array: ArrayList<Any>?) {
            // Clears focus on every MultilineTextField in array; array must be non-null.
            for (i in array!!.indices) {
                if (array[i] is MultilineTextField)
                    (array[i] as MultilineTextField).clearFocus()
            }
        }

        fun getHeaders(
                userInfoModel: UserInfoModel,
                cookieString: String): Map<String, String> =
                when {
                    // Cloud users, and server users with stored cookies, send only their
                    // authentication header. A server user without stored cookies also sends
                    // cookieString as the Cookie header. userCookies must be non-null for server
                    // users.
                    userInfoModel.isCloud!! || userInfoModel.userCookies!!.isNotEmpty() ->
                        mapOf(userInfoModel.authentication)
                    else -> mapOf(userInfoModel.authentication, "Cookie" to cookieString)
                }

        fun resetField(
                activity: AppCompatActivity?, fieldsArray: ArrayList<Any>?,
                fieldsDataArray: ArrayList<Any>?,
                attachmentDataTempIds: ArrayList<String>?,
                attachmentsField: AttachmentsField?) {

            // Hides the keyboard, resets every field view in fieldsArray to empty, then clears the
            // temporary attachment ids and the attachment list. The priority select and single
            // user pickers with a non-empty fieldType keep their values. activity must be
            // non-null.
            val imm: InputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)

            if (fieldsArray != null)
                for ((i, item) in fieldsArray.withIndex()) {
                    when (item) {
                        is MultilineTextField -> {
                            item.resetField()
                            item.loseFocus()
                        }
                        is SingleSelectField -> if (item.fieldId != "priority") item.resetField() //As priority is a default field and we don't want it to reset
                        is DateTimeField -> item.resetField()
                        is SingleUserPickerField -> if (item.fieldType?.isEmpty()!!) item.resetField() //As if its default field, then we don't want it to reset
                        is MultiUserPickerField -> item.resetField()
                        is LabelField -> item.resetField()
                        is MultiSelectField -> item.resetField()
                        is RadioSelectField -> item.resetField()
                        is CheckBoxesField -> item.resetField()
                        is CascadingSelectField -> item.resetField()
                        else -> {
                            // Items of any other type fall back to the entry at the same index in
                            // fieldsDataArray. When that list is non-empty, it must be at least as
                            // long as fieldsArray; when it is empty, those items are skipped. It
                            // must not be null once such an item is reached.
                            when {
                                fieldsDataArray!!.isNotEmpty() && fieldsDataArray[i] is MultilineTextField -> {
                                    (fieldsDataArray[i] as MultilineTextField).resetField()
                                    (fieldsDataArray[i] as MultilineTextField).loseFocus()
                                }
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is SingleSelectField -> if ((fieldsDataArray[i] as SingleSelectField).fieldId != "priority") (fieldsDataArray[i] as SingleSelectField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is DateTimeField -> (fieldsDataArray[i] as DateTimeField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is SingleUserPickerField -> if ((fieldsDataArray[i] as SingleUserPickerField).fieldType?.isEmpty()!!) (fieldsDataArray[i] as SingleUserPickerField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is MultiUserPickerField -> (fieldsDataArray[i] as MultiUserPickerField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is LabelField -> (fieldsDataArray[i] as LabelField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is MultiSelectField -> (fieldsDataArray[i] as MultiSelectField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is RadioSelectField -> (fieldsDataArray[i] as RadioSelectField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is CheckBoxesField -> (fieldsDataArray[i] as CheckBoxesField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is CascadingSelectField -> (fieldsDataArray[i] as CascadingSelectField).resetField()
                            }
                        }
                    }
                }
            attachmentDataTempIds?.clear()
            attachmentsField?.clearAttachments()
        }

        fun checkLicenceErrorChecker(it: String, activity: AppCompatActivity) {
            // Maps checkLicence's failure keys to dialogs. "licenseExpired" and "noLicense" share
            // the expired licence message, "no-internet" shows the connection message, and "error"
            // or any other key shows the add-on not installed message.
            when (it) {
                "licenseExpired", "noLicense" -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.expiredLicenseTitle)
                        message(R.string.expiredLicense)
                        positiveButton(R.string.ok)
                    }
                }
                "no-internet" -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.noConnectionTitle)
                        message(R.string.unableToConnect)
                        positiveButton(R.string.ok)
                    }
                }
                "error" -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.addOnIsNotInstalledTitle)
                        message(R.string.addOnIsNotInstalled)
                        positiveButton(R.string.ok)
                    }
                }
                else -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.addOnIsNotInstalledTitle)
                        message(R.string.addOnIsNotInstalled)
                        positiveButton(R.string.ok)
                    }
                }
            }
        }

        fun getMediaFolderSize(context: Context): String {

            // Measures the Media folder inside a folder on external storage named after the app
            // name string from the omrecorder library's resources. The parent folder is created if
            // it is missing, but the Media folder is not, so a missing Media folder counts as 0
            // bytes.
            val rootPath = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(omrecorder.R.string.app_name)
            var file = File(rootPath)

            if (!file.exists())
                file.mkdir()
            file = File(file.absolutePath + "/Media")

            return fullSize(getFileFolderSize(file, context))
        }

        /**
         * Formats a byte count with at most two decimals, using the largest of KB, MB or GB that
         * is at least 1; anything below 1 MB stays in KB, even under 1 KB. For example, 1,572,864
         * bytes is 1536 KB, 1.5 MB and about 0.0015 GB, so it is formatted as 1.5 with the MB
         * unit.
         */
        fun fullSize(fileSize: Long): String {
            var size = fileSize.toDouble()
            var type = ""

            size /= 1024
            val kb = size
            size /= 1024
            val mb = size
            size /= 1024
            val gb = size

            if (gb < 1) {
                if (mb < 1) {
                    size = kb
                    type = " KB"
                } else {
                    size = mb
                    type = " MB"
                }
            } else {
                size = gb
                type = " GB"
            }

            return DecimalFormat("##.##").format(size) + " " + type
        }

        /**
         * Sums file sizes recursively. A plain file returns its own length and a missing path
         * returns 0. Any exception, such as listFiles returning null, is logged and makes this
         * call return 0, which the caller adds as 0 for that subtree.
         */
        private fun getFileFolderSize(dir: File, context: Context): Long {
            var size: Long = 0
            try {
                if (dir.exists()) {
                    if (dir.isDirectory) {
                        for (file in dir.listFiles()!!) {
                            size += if (file.isFile)
                                file.length()
                            else
                                getFileFolderSize(file, context)
                        }
                    } else if (dir.isFile) {
                        size += dir.length()
                    }
                }
            } catch (ex: Exception) {
                writeLogs(context, "", "getFileFolderSize", null, false, null, ex)
                val lfc = LogFileClass(context)
                lfc.error("======> getFileFolderSize Exception")
                lfc.exception(ex)
                lfc.error("======> getFileFolderSize Exception")
                return 0
            }

            return size
        }

        /**
         * Sums the app's cache directory the same way and formats the total with fullSize; context
         * must be non-null. Unlike the subfolders, the top-level listing is not inside a try.
         */
        fun cacheSize(context: Context?): String {
            var size: Long = 0
            if (context!!.cacheDir.exists() && context.cacheDir.isDirectory) {
                for (file in context.cacheDir.listFiles()!!) {
                    size += if (file.isFile)
                        file.length()
                    else
                        getFileFolderSize(file, context)
                }
            } else if (context.cacheDir.exists() && context.cacheDir.isFile) {
                size += context.cacheDir.length()
            }

            return fullSize(size)
        }

        // Helpers for fragment transactions, logging out, and building request data.
        fun fragmentTransactions( fragmentActivity: FragmentActivity?=null, fragment: Fragment, activity: AppCompatActivity? = null, frameLayoutID :Int= R.id.fl_mainFragmentView,enterAnimation: Int = R.anim.enter_right_to_left, exitAnimation: Int = R.anim.exit_right_to_left,
                                  popEnterAnimation: Int = R.anim.enter_left_to_right, popExitAnimation: Int = R.anim.exit_left_to_right) {
            // With a fragmentActivity, the fragment is added to the container with the four custom
            // animations, an unnamed back stack entry and the open transition. Otherwise activity
            // must be non-null, and the fragment is added without animations under the back stack
            // name "fragmentA". Both paths add rather than replace, so the earlier fragment stays
            // underneath, and commit runs asynchronously.
            if (fragmentActivity != null) {
                val fragmentManager = fragmentActivity.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation)
                    .add(frameLayoutID, fragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                transaction.commit()
            } else {
                val fragmentManager = activity!!.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                transaction.add(frameLayoutID, fragment)
                transaction.addToBackStack("fragmentA")
                transaction.commit()
            }
        }

        fun logoutUser(activity: FragmentActivity?, userInfoModel: UserInfoModel?=null){
            // Clears the logged-in and add-on flags, the unread and notification counters and the
            // licence timer, so the next checkLicence always calls the server. With a user model,
            // push is unregistered with terminateUser true. The redirection screen is then
            // started, all web cookies are removed, the global data is cleared 100 ms later on the
            // main thread, and this activity finishes. activity must be non-null.
            val preferences = activity!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putBoolean("isLoggedUser", false)
            editor.putBoolean("isValidAddOn", false)
            editor.putInt("unReadMessages", 0)
            editor.putInt("notificationID", 0)
            editor?.putLong("checkLicenseTimer", 0)
            editor.apply()
            var gvc = activity.application as GlobalVariableClass
            if(userInfoModel!=null){
                 val mainUtilClass = UtilsClass(activity)
                 mainUtilClass.unRegisterFromPushNotification(true,userInfoModel)
            }
            activity.startActivity(Intent(activity, HandleRedirectionActivity::class.java))
            CookieManager.getInstance().removeAllCookie()
            Handler(Looper.getMainLooper()).postDelayed({ gvc.clearData() }, 100)
            activity.finish()
        }

        /**
         * Turns field views into form pairs for the portal's create form. atl_token, projectId and
         * pid come first, then one pair per value, and multi-value fields repeat the field id once
         * per selected id. Empty fields add nothing. On cloud, read-only text and single select
         * values are not added as pairs but are gathered into one requestProperties pair.
         * globalUser must be non-null.
         */
        fun constructWebData(fieldsArray: ArrayList<Any>?,atlToken: String, projectId: Int,globalUser: GlobalVariableClass?,requestTypeId:Int =0): ArrayList<Pair<String, Any>>
        {
            val params = ArrayList<Pair<String, Any>>()
            params.add("atl_token" to atlToken)
            params.add("projectId" to projectId)
            params.add("pid" to projectId)
            var additionalRequestTypeFields:String = ""
            fieldsArray?.forEach{
                if(it is ReadOnlyTextField){
                    if(it.selectedIds.size!=0){
                        if(globalUser!!.isCloud){
                            for(index in 0 until it.selectedIds.size){
                                // Each selected value becomes one entry with itemId, name,
                                // mirrorFieldId and values. The first entry also opens the outer
                                // object, whose single string value holds escaped JSON, and later
                                // entries are joined with commas. Quotes in values are escaped and
                                // newlines become spaces.
                                additionalRequestTypeFields += if(additionalRequestTypeFields.length==0)"{\"com.elements.connect.jira.cloud.issue.property\":\"{\\\"schemaVersion\\\":\\\"1.0\\\",\\\"connectPropertyValues\\\":[{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedIds[index].replace("\"","\\\"").replace("\n"," ")}\\\"]}" else ",{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedIds[index].replace("\"","\\\"").replace("\n"," ")}\\\"]}"
                            }
                            // return@forEach moves on to the next field, so cloud values are never
                            // also added as plain pairs.
                            return@forEach
                        }
                        for(index in 0 until it.selectedIds.size)
                            params.add(it.fieldId to it.selectedIds[index])
                    }
                }
                else if(it is MultilineTextField){
                    if(it.value.isNotEmpty())
                        params.add(it.fieldId to it.value)
                }
                else if(it is SingleSelectField){
                    if(it.selectedID.isNotEmpty()) {
                        if(globalUser!!.isCloud){
                            additionalRequestTypeFields += if(additionalRequestTypeFields.length==0)"{\"com.elements.connect.jira.cloud.issue.property\":\"{\\\"schemaVersion\\\":\\\"1.0\\\",\\\"connectPropertyValues\\\":[{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedID}\\\"]}" else ",{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedID}\\\"]}"
                            return@forEach
                        }
                        params.add(it.fieldId!! to it.selectedID) }
                }
                else if(it is DateTimeField){
                    if(it.selectedDate!=null){
                        // Date-only fields use STRFTime with dateFormat and the user's locale when
                        // a language is set. Otherwise they use a yyyy-MM-dd pattern on API 24 and
                        // up and yy-MM-dd below it. The formatted text is lowercased before it is
                        // sent.
                        if(it.dateTime!="datetime"){

                            if(it.userLanguage!=null && it.userLanguage!!.isNotEmpty() && it.dateFormat!!.isNotEmpty()) {
                                // For example "en_US" gives Locale("en", "US"), and "en" alone
                                // Locale("en", ""). dateFormat must be non-null once userLanguage
                                // is set.
                                val sdf = STRFTime(
                                    it.dateFormat!!,
                                    Locale(
                                        it.userLanguage?.split("_")!![0],
                                        it.userLanguage?.split("_")!!.getOrElse(1) { "" }
                                    )
                                )
                                sdf.timeZone = TimeZone.getDefault()
                                params.add(it.fieldId!! to sdf.format(it.selectedDate!!).lowercase(Locale.ROOT))
                            } else {
                                val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) else SimpleDateFormat("yy-MM-dd", Locale.getDefault())
                                sdf.timeZone = TimeZone.getDefault()
                                params.add(it.fieldId!! to sdf.format(it.selectedDate!!).lowercase(Locale.ROOT))
                            }

                        } else {
                            // A date-time field is sent only when its format is non-empty,
                            // formatted with STRFTime in the user's or the default locale and the
                            // device time zone. dateTimeFormat must be non-null.
                            if (it.dateTimeFormat!!.isNotEmpty()) {
                                val sdf: STRFTime
                                    if(it.userLanguage!=null && it.userLanguage!!.isNotEmpty()) {
                                        sdf = STRFTime(
                                            it.dateTimeFormat!!,
                                            Locale(
                                                it.userLanguage?.split("_")!![0],
                                                it.userLanguage?.split("_")!!.getOrElse(1) { "" }
                                            )
                                        )
                                    } else {
                                        sdf = STRFTime(it.dateTimeFormat!!, locale = Locale.getDefault())
                                    }
                                    sdf.timeZone = TimeZone.getDefault()
                                    params.add(it.fieldId!! to sdf.format(it.selectedDate!!).lowercase(Locale.ROOT))
                            }
                        }
                    }

                }
                else if(it is SingleUserPickerField){
                    if(it.selectedID.isNotEmpty())
                        params.add(it.fieldId!! to it.selectedID)
                }
                else if(it is MultiUserPickerField){
                    if(it.selectedID.size!=0){
                        for(individualID:Int in 0 until it.selectedID.size){
                            params.add(it.fieldId!! to it.selectedID[individualID])
                        }
                    }
                }
                else if(it is LabelField){
                    if(it.selectedID.size!=0){
                        for(individualID:Int in 0 until it.selectedID.size){
                            params.add(it.fieldId!! to it.selectedID[individualID])
                        }
                    }
                }
                else if(it is MultiSelectField){
                    if(it.selectedIDs.size!=0){
                        for(individualID:Int in 0 until it.selectedIDs.size){
                            params.add(it.fieldId!! to it.selectedIDs[individualID])
                        }
                    }
                }
                else if(it is CascadingSelectField){
                    if(it.mainValue.isNotEmpty() && it.childValue.isNotEmpty()){
                        params.add(it.fieldId!! to it.mainSelectedID)
                        // The parent choice is sent under the field id and the child under fieldId
                        // + ":1", for example cf1 and cf1:1. A field with no parent value sends
                        // nothing.
                        params.add(it.fieldId+":1" to it.childSelectedID)
                    } else if(it.mainValue.isNotEmpty() && it.childValue.isEmpty()){
                        params.add(it.fieldId!! to it.mainSelectedID)
                    }
                }
                else if(it is CheckBoxesField){
                    if(it.selectedID.size!=0){
                        for(individualID:Int in 0 until it.selectedID.size){
                            params.add(it.fieldId!! to it.selectedID[individualID])
                        }
                    }
                }
                else if(it is RadioSelectField){
                    // 0 means no radio option was chosen.
                    if(it.selectedID!=0){
                        params.add(it.fieldId!! to it.selectedID)
                    }
                }
            }
            // The gathered entries are closed with the request type id. For one select f1 with
            // value 7 and request type 5, the result is an object under the fixed property key
            // whose string value is, once unescaped,
            // {"schemaVersion":"1.0","connectPropertyValues":[{"itemId":"f1",...,"values":["7"]}],"requestTypeId":5}.
            if (globalUser!!.isCloud && additionalRequestTypeFields.isNotEmpty()) params.add("requestProperties" to (additionalRequestTypeFields + "],\\\"requestTypeId\\\":"+requestTypeId+"}\"}"))
            return params
        }

        /**
         * Builds the JSON body for the REST create request by string concatenation. The first
         * value written opens {"requestFieldValues":{ and every later one starts with a comma.
         * Attachments go inside requestFieldValues; serviceDeskId (taken from portalID),
         * requestTypeId and an optional raiseOnBehalfOf then close the object. For example, one
         * text field summary "Hi" with portal 2 and type 7 gives
         * {"requestFieldValues":{"summary":"Hi"},"serviceDeskId":2,"requestTypeId":7}. Only
         * multiline text values are escaped before they are inserted.
         */
        fun constructAPIData(
            fieldsArray: ArrayList<Any>? = null,
            portalID: Int? = null,
            requestTypeID: Int? = null,
            attachmentDataTempIds: ArrayList<String>? = null
        ): String {

            var json = ""
            var raiseOnBehalfOf = ""

            if (fieldsArray != null) {

                for (item in fieldsArray) {

                    when (item) {

                        is ReadOnlyTextField -> {
                            // Date read-only fields send their first selected id as one string;
                            // other read-only fields send all selected ids as an array of strings.
                            // At least one selected id is expected.
                            if (item.isDate()) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId}\":" + "\"${item.selectedIds[0]}\""
                                } else
                                    json += ",\"${item.fieldId}\":" + "\"${item.selectedIds[0]}\""
                            } else {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    // One pass past the last index closes the array
                                    for (i in 0..item.selectedIds.size) {
                                        json +=
                                            when {
                                                // For example, ids ["a","b"] give "cf":["a","b"]:
                                                // index 0 opens the array, index 1 appends, and
                                                // index 2 closes it.
                                                i == 0 -> "\"${item.fieldId}\":[\"${item.selectedIds[i]}\""
                                                i <= item.selectedIds.size - 1 -> ",\"${item.selectedIds[i]}\""
                                                else -> "]"
                                            }
                                    }
                                } else
                                    for (i in 0..item.selectedIds.size) {
                                        json +=
                                            when {
                                                i == 0 -> ",\"${item.fieldId}\":[\"${item.selectedIds[i]}\""
                                                i <= item.selectedIds.size - 1 -> ",\"${item.selectedIds[i]}\""
                                                else -> "]"
                                            }
                                    }
                            }
                        }

                        is SingleSelectField -> {
                            if (item.selectedID.isNotEmpty())
                                // The shape depends on the kind of select. nFeed sends a
                                // one-string array and priority sends {"name": shown value}. The
                                // organisation picker sends an array holding the raw id, or an
                                // empty array for "0". All others send {"id": id}.
                                if (item.fieldTypeItem == "nFeed") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "[" + "\"${item.selectedID}\"" + "]"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "[" + "\"${item.selectedID}\"" + "]"
                                } else if (item.fieldId == "priority") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "{\"name\":" + "\"${item.getValue()}\"" + "}"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "{\"name\":" + "\"${item.getValue()}\"" + "}"
                                } else if (item.getFieldType() == "organisationpicker") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += if (item.selectedID != "0")
                                            "\"${item.fieldId}\":" + "[" + "${item.selectedID}" + "]"
                                        else
                                            "\"${item.fieldId}\":" + "[" + "]"
                                    } else
                                        json += if (item.selectedID != "0")
                                            ",\"${item.fieldId}\":" + "[" + "${item.selectedID}" + "]"
                                        else
                                            ",\"${item.fieldId}\":" + "[" + "]"
                                } else {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                                }
                        }

                        is MultiSelectField -> {
                            if (item.selectedIDs.isNotEmpty()) {
                                // nFeed multi-selects send plain string arrays; others send arrays
                                // of id objects, for example [{ "id":"1"},{ "id":"2"}].
                                if (item.fieldType == "nFeed") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[\"${item.selectedIDs[i]}\""
                                                    i <= item.selectedIDs.size - 1 -> ",\"${item.selectedIDs[i]}\""
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[\"${item.selectedIDs[i]}\""
                                                    i <= item.selectedIDs.size - 1 -> ",\"${item.selectedIDs[i]}\""
                                                    else -> "]"
                                                }
                                        }
                                } else {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    i <= item.selectedIDs.size - 1 -> ",{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedIDs.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    i <= item.selectedIDs.size - 1 -> ",{ \"id\":\"${item.selectedIDs[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                }
                            }
                        }

                        is MultilineTextField -> {
                            if (item.getValue().isNotEmpty())
                                // Number fields are written unquoted as a Double, so "5" becomes
                                // 5.0, and a non-numeric value throws.
                                if (item.type == "number") {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + item.getValue().toDouble()
                                    } else
                                        json += ",\"${item.fieldId}\":" + item.getValue().toDouble()
                                } else {
                                    var fieldText = item.getValue()
                                    // Escape backslashes and quotes so the text stays a valid JSON string
                                    fieldText = fieldText.replace("\\", "\\\\").replace("\"", "\\\"")
                                    // For example, a line break typed as CR LF becomes the two
                                    // characters \n once the CR is dropped.
                                    if (fieldText.contains("\r"))
                                        fieldText = fieldText.replace("\r", "")
                                    if (fieldText.contains("\n"))
                                        fieldText = fieldText.replace("\n", "\\n")
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "\"${fieldText}\""
                                    } else
                                        json += ",\"${item.fieldId}\":" + "\"${fieldText}\""
                                }
                        }

                        is DateTimeField -> {
                            if (item.selectedDate != null)
                                // Date-only fields use yyyy-MM-dd. Date-time fields use a pattern
                                // with milliseconds and a numeric zone offset. Both use the device
                                // time zone.
                                if (item.getDateTime() != "datetime") {
                                    val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    else
                                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                    dateFormat.timeZone = TimeZone.getDefault()
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "\"${dateFormat.format(item.selectedDate!!)}\""
                                    } else
                                        json += ",\"${item.fieldId}\":" + "\"${dateFormat.format(item.selectedDate!!)}\""
                                } else {
                                    val timeFormat =
                                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.getDefault())
                                    timeFormat.timeZone = TimeZone.getDefault()
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "\"${timeFormat.format(item.selectedDate!!)}\""
                                    } else
                                        json += ",\"${item.fieldId}\":" + "\"${timeFormat.format(item.selectedDate!!)}\""
                                }
                        }

                        is SingleUserPickerField -> {
                            if (item.selectedID.isNotEmpty())
                                // A reporter picker does not go into requestFieldValues; it
                                // becomes a top-level raiseOnBehalfOf value appended at the end.
                                // Insight pickers send [{"key": id}] and other pickers send
                                // {"name": id}.
                                if (item.getIsReporter())
                                    raiseOnBehalfOf += ",\"raiseOnBehalfOf\":" + "\"${item.selectedID}\""
                                else if (!item.getIsInsight())
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "{ \"name\":" + "\"${item.selectedID}\"}"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "{ \"name\":" + "\"${item.selectedID}\"}"
                                else {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        json += "\"${item.fieldId}\":" + "[{\"key\":" + "\"${item.selectedID}\"}]"
                                    } else
                                        json += ",\"${item.fieldId}\":" + "[{\"key\":" + "\"${item.selectedID}\"}]"
                                }
                        }

                        is MultiUserPickerField -> {
                            // Insight multi pickers send objects with "key"; other multi pickers
                            // send objects with "name".
                            if (item.getIsInsight()) {
                                if (item.selectedID.size != 0) {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[{ \"key\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"key\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[{ \"key\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"key\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                }
                            } else {
                                if (item.selectedID.size != 0) {
                                    if (json.isEmpty()) {
                                        json += "{\"requestFieldValues\":{"
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> "\"${item.fieldId}\":[{ \"name\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"name\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                    } else
                                        for (i in 0..item.selectedID.size) {
                                            json +=
                                                when {
                                                    i == 0 -> ",\"${item.fieldId}\":[{ \"name\":\"${item.selectedID[i]}\"}"
                                                    i <= item.selectedID.size - 1 -> ",{ \"name\":\"${item.selectedID[i]}\"}"
                                                    else -> "]"
                                                }
                                        }
                                }
                            }
                        }

                        is CheckBoxesField -> {
                            if (item.selectedID.size != 0) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> "\"${item.fieldId}\":[{ \"id\":\"${item.selectedID[i]}\"}"
                                                i <= item.selectedID.size - 1 -> ",{ \"id\":\"${item.selectedID[i]}\"}"
                                                else -> "]"
                                            }
                                    }
                                } else {
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> ",\"${item.fieldId}\":[{ \"id\":\"${item.selectedID[i]}\"}"
                                                i <= item.selectedID.size - 1 -> ",{ \"id\":\"${item.selectedID[i]}\"}"
                                                else -> "]"
                                            }
                                    }
                                }
                            }
                        }

                        is CascadingSelectField -> {
                            // A parent and child give {"id":parent,"child":{"id":child}}, a parent
                            // alone gives {"id":parent}, and no parent adds nothing.
                            if (item.mainValue.isNotEmpty() && item.childValue.isNotEmpty()) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"" +
                                            ",\"child\": { \"id\" :" + "\"${item.childSelectedID}\"}}"
                                } else
                                    json += ",\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"" +
                                            ",\"child\": { \"id\" :" + "\"${item.childSelectedID}\"}}"
                            } else if (item.mainValue.isNotEmpty() && item.childValue.isEmpty()) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"}"
                                } else
                                    json += ",\"${item.fieldId!!}\":" + "{ \"id\":" + "\"${item.mainSelectedID}\"}"
                            }
                        }

                        is RadioSelectField -> {
                            if (item.selectedID != 0) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    json += "\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                                } else
                                    json += ",\"${item.fieldId}\":" + "{\"id\":" + "\"${item.selectedID}\"" + "}"
                            }
                        }

                        is LabelField -> {
                            if (item.selectedID.size != 0) {
                                if (json.isEmpty()) {
                                    json += "{\"requestFieldValues\":{"
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> "\"${item.fieldId}\":[\"${item.selectedID[i]}\""
                                                i <= item.selectedID.size - 1 -> ",\"${item.selectedID[i]}\""
                                                else -> "]"
                                            }
                                    }
                                } else {
                                    for (i in 0..item.selectedID.size) {
                                        json +=
                                            when {
                                                i == 0 -> ",\"${item.fieldId}\":[\"${item.selectedID[i]}\""
                                                i <= item.selectedID.size - 1 -> ",\"${item.selectedID[i]}\""
                                                else -> "]"
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Opens the field object when no field had a value.
            if (json.isEmpty()) {
                json += "{\"requestFieldValues\":{"
            }
            if (attachmentDataTempIds != null) {
                if (attachmentDataTempIds.isNotEmpty()) {
                    // Attachment ids go inside requestFieldValues as "attachment":[ids...]. The
                    // entry always starts with a comma, and the same extra pass past the last
                    // index closes the array.
                    for (i in 0..attachmentDataTempIds.size) {
                        json +=
                            when {
                                i == 0 -> ",\"attachment\":[\"${attachmentDataTempIds[i]}\""
                                i <= attachmentDataTempIds.size - 1 -> ",\"${attachmentDataTempIds[i]}\""
                                else -> "]"
                            }
                    }
                }
            }
            json += "},"
            // serviceDeskId takes its value from portalID.
            json += "\"serviceDeskId\":" + "$portalID" + ","
            json += "\"requestTypeId\":" + "$requestTypeID"
            json += raiseOnBehalfOf
            json += "}"

            return json
        }

        /**
         * Copies profile values from the user JSON into userInfoModel, using empty, false or 0 for
         * missing keys, then saves the model in a background task through UserDataUpdater. The
         * JSON must be non-null and contain an "avatars" object. Otherwise the exception is logged
         * and nothing is saved, though any values set before the failure stay in the model.
         */
        fun setUserData(activity: FragmentActivity?, optJSONObject: JSONObject?, userInfoModel: UserInfoModel?,db: UserInfoInterface) {
            try {
                userInfoModel?.userKey = optJSONObject!!.optString("key","")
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
                doAsync {
                    UserDataUpdater(db,userInfoModel)(this)
                }
            } catch (e: Exception){
                UtilsClass.writeLogs(activity, "", "getUserInfo", null, false, null, e)
                val lfc = LogFileClass(activity!!)
                lfc.error("======> setUserData Exception")
                lfc.exception(e)
                lfc.error("======> setUserData Exception")
            }
        }
        /**
         * Null is false; otherwise the whole text must match Android's email address pattern.
         */
        fun isValidEmail(target: CharSequence?): Boolean {
            return if (target == null) {
                false
            } else Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        /**
         * Writes the exception through writeLogs, then logs message, the exception's trace when
         * there is one, and message again.
         */
        fun writeExceptionsLogs(activity: Context, fileName: String, exception: Exception?, message: String) {
            UtilsClass.writeLogs(activity, "", fileName, null, false, null, exception)
            val lfc = LogFileClass(activity)
            lfc.error(message)
            if (exception != null) {
                lfc.exception(exception)
            }
            lfc.error(message)
        }

        fun popupSnackBarForCompleteUpdate(activity: AppCompatActivity,view: View, appUpdateManager: AppUpdateManager, updateListener: InstallStateUpdatedListener) {
            // Shows a snackbar that stays until the user acts on it. Its restart action is handled
            // by CompleteUpdateClickListener with the update manager and the listener.
            val snackbar = Snackbar.make(
                view,
                activity.getString(R.string.updateCompleted),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.setAction(
                activity.getString(R.string.restartApp),
                CompleteUpdateClickListener(activity,appUpdateManager,updateListener)
            )
            snackbar.setActionTextColor(activity.resources.getColor(R.color.colorPrimary))
            snackbar.show()
        }

        fun closeKeyBoard(activity: FragmentActivity) {
            // Does nothing when no view has focus; activity must be an AppCompatActivity.
            if (activity.getCurrentFocus() != null) {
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
                // Pops the top back stack entry asynchronously. An exception from the pop, for
                // example after the state was saved, is logged instead of thrown.
                activity.supportFragmentManager.popBackStack()
            } catch (e: Exception){
                val lfc = LogFileClass(activity)
                lfc.error("======> closeFragment Exception")
                lfc.exception(e)
                lfc.error("======> closeFragment Exception")
            }
        }

        fun extractJwtToken(htmlData: String): String? {
            // Parses htmlData with Jsoup and returns the content of the first meta tag named
            // jwtToken. When there is no such tag it returns the empty string, so it never returns
            // null.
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
            // Picks the dialog text by status. -1 shows the no-connection text. 403 with an
            // X-Authentication-Denied-Reason header shows the captcha help, and any other 403
            // shows forbidden. 401 shows unauthorized. Every other status keeps the wrong-URL help
            // text.
            var message = activity.getString(R.string.wrongUrl)
            var title = activity.getString(R.string.help)
            val neutralText = activity.getString(R.string.ok)
            when(it.statusCode) {
                -1 -> {
                    message = activity.getString(R.string.unableToConnect)
                    title = activity.getString(R.string.alert)
                }
                403 -> {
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
            // Cloud request types carry a full icon URL, to which "&format=png" is appended;
            // requestType must be non-null there. Server request types build a relative path from
            // the icon id with getImage.
            if (userInfoModel.isCloud!!){
                icon = requestType?.optString("iconUrl", "")!! + "&format=png"
            } else {
                icon = UtilsClass.getImage(requestType?.optString("icon", ""), activity)
            }
            return icon
        }

        fun initiateBottomSheet(context: FragmentActivity, issueId: String?, portalId: String?, supportedItemsArrayList: ArrayList<String>?, notifyText: String?, notifyId: String?, transitionItems: ArrayList<TransitionModel>?, globalUser: GlobalVariableClass?, issueType: String?, doTransition: () -> Unit, shareWith: () -> Unit, startNotifyAction: () -> Unit, onNotifyFail: (Response) -> Unit, getAvailableActionsSuccess: (Any) -> Unit, getAvailableActionsFail: (Response) -> Unit, hideIndicator: () -> Unit) {
            // Opens the action bottom sheet with the supported items, notify text and id,
            // transitions and issue id, all of which must be non-null. Each action is dispatched
            // by BottomSheetActionHandler with the given callbacks.
            val issueList = CustomActionBottomDialogFragment.newInstance(supportedItemsArrayList!!,notifyText!!,notifyId!!,transitionItems!!,issueId!!,BottomSheetActionHandler(doTransition,context,shareWith, globalUser,portalId,issueId,startNotifyAction,notifyId,issueType,getAvailableActionsSuccess,getAvailableActionsFail,onNotifyFail,hideIndicator))
            issueList.show(context.supportFragmentManager, "ActionBottomDialog")
        }

        fun copyToClipboard(label: String, text: String, context: Context) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Same as copyKeyToClipBord, but with separate label and text and any Context.
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
            Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_LONG).show()
        }

        // Request callbacks may run off the main thread, so the toast is posted to it.
        fun makeToast(activity: FragmentActivity, message: String) {
            activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
        }

        // Shows the server's error message from the failed reply's body.
        fun showErrorResponse(activity: FragmentActivity, error: FuelError) {
            // The message comes from getErrorData on the error's response, falling back to the
            // unable-to-connect text. Unlike makeToast, it calls Toast directly, so it belongs on
            // the UI thread.
            Toast.makeText(activity, getErrorData(activity, error.response, R.string.unableToConnect), Toast.LENGTH_LONG).show()
        }
    }

}

// The field classes expose these values through getter functions; the helpers above read
// them as properties.
private val CascadingSelectField.fieldId get() = getFieldId()
private val CascadingSelectField.mainValue get() = getMainValue()
private val CascadingSelectField.childValue get() = getChildValue()
private val CascadingSelectField.mainSelectedID get() = getMainSelectedID()
private val CascadingSelectField.childSelectedID get() = getChildSelectedID()
private val DateTimeField.fieldId get() = getFieldId()
private val DateTimeField.value get() = getValue()
private val DateTimeField.dateTime get() = getDateTime()
private val DateTimeField.dateFormat get() = getDateFormat()
private val DateTimeField.dateTimeFormat get() = getDateTimeFormat()
private val DateTimeField.userLanguage get() = getUserLanguage()
private val LabelField.fieldId get() = getFieldId()
private val LabelField.selectedID get() = getSelectedID()
private val MultiSelectField.fieldId get() = getFieldId()
private val MultiSelectField.selectedIDs get() = getSelectedIDs()
private val MultilineTextField.fieldId get() = getFieldId()
private val MultilineTextField.value get() = getValue()
private val MultilineTextField.type get() = getType()
private val RadioSelectField.fieldId get() = getFieldId()
private val RadioSelectField.selectedID get() = getSelectedID()
/**
 * The read-only field's name and mirror id go into the cloud requestProperties entries built by
 * constructWebData.
 */
private val ReadOnlyTextField.fieldId get() = getFieldId()
private val ReadOnlyTextField.fieldName get() = getFieldName()
private val ReadOnlyTextField.fieldMirror get() = getFieldMirror()
