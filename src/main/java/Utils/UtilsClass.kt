package Utils

import Fields.AttachmentsField
import Models.UserInfoModel
import android.content.Context
import android.text.Spanned
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.devs.readmoreoption.ReadMoreOption
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.wang.avi.AVLoadingIndicatorView
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject
import java.io.File

/**
 * context is optional, but checkLicence and registerToPushNotification dereference it with !! and
 * throw if it is null.
 */
class UtilsClass(
    val context: FragmentActivity? = null
) {

    fun getReadMoreLabel(
        activity: FragmentActivity,
        textView: TextView,
        textValue: Spanned,
        moreLabelResource: Int = R.string.more,
        lessLabelResource: Int = R.string.less
    ) {

        // Text is collapsed to 3 lines, with both labels shown in linkColor.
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
        val deferred = deferred<JSONObject, Exception>()
        val url = "${globalUser?.baseUrl}/rest/servicedeskapi/servicedesk/$portalID/requesttype/$requestTypeId/field"

        // globalUser!! throws before any request is sent when no global user is given.
        url.httpGet().header(globalUser!!.userAuthentication).responseJson { request, response, result ->
            result.fold({ value ->
                val logClass = LogFileClass(activity)
                val isGetUser = request.method.value

                logClass.info("======> $isGetUser")
                logClass.info("======> $url")
                logClass.info("======> ${response.statusCode}")
                logClass.info("======> ${response.url}")
                logClass.info(value.obj().toString())

                deferred.resolve(value.obj())
            }, { error ->
                val errorCode = response.statusCode
                val isGetUser = request.method.value
                val logClass = LogFileClass(activity)
                try {
                    // If the body is not JSON, has no errorMessages array, or that array is empty,
                    // this throws. The catch below then logs e.toString() instead.
                    val errorBody = JSONObject(String(error.errorData)).optJSONArray("errorMessages")[0] as String
                    logClass.info("======> $isGetUser")
                    logClass.info("======> ${request.url}")
                    logClass.error("======> $errorCode")
                    logClass.error("======> ${response.url}")
                    logClass.error("======> $errorBody")

                    file(
                        _context = activity,
                        _error_response_code = errorCode,
                        _is_get_user = isGetUser,
                        _json_object = null,
                        _error_response_message = response.responseMessage,
                        _get_user_exception = errorBody,
                        _url_request = url,
                        _file_name = fileName
                    )?.execute()

                    // The rejection carries only the status code. The server message is kept in
                    // the log file.
                    deferred.reject(Exception("getApiFieldsPromise error:$errorCode"))
                } catch (e: Exception) {
                    logClass.info("======> $isGetUser")
                    logClass.info("======> ${request.url}")
                    logClass.error("======> $errorCode")
                    logClass.error("======> ${response.url}")

                    file(
                        _context = activity,
                        _error_response_code = errorCode,
                        _is_get_user = isGetUser,
                        _json_object = null,
                        _error_response_message = response.responseMessage,
                        _get_user_exception = e.toString(),
                        _url_request = url,
                        _file_name = fileName
                    )?.execute()

                    deferred.reject(Exception("getApiFieldsPromise catch error:$errorCode"))
                }
            })
        }

        return deferred.promise
    }

    fun getInsightFieldsDetails(globalUser: GlobalVariableClass?, requestTypeId: Int, activity: FragmentActivity?, fileName: String, onSuccess: (Any?) -> Unit, onFailure: (Response) -> Unit) {
        // Throws NullPointerException if activity or globalUser is null. The Response from a
        // failure is handed straight to onFailure.
        doPromise(activity!!, mapOf(globalUser!!.userAuthentication), fileName, "${globalUser.baseUrl}/rest/insight/1.0/servicedesk/portalconfig?requestTypeId=$requestTypeId", "GET").
            success { onSuccess(it) }.
                fail { onFailure(it) }
    }

    fun createRequestPromise(userInfoModel: UserInfoModel, portalID: Int, requestTypeID: Int, createDataString: ArrayList<Pair<String, Any>> = arrayListOf(), cookieString: String, activity: FragmentActivity, atlToken: String, fileName: String, onSuccess: (Any?) -> Unit, onFailure: (Response) -> Unit) {
        // Posts createDataString as form parameters to the customer portal create endpoint, using
        // the headers built from the cookie string.
        doPromise(activity, getHeaders(userInfoModel, cookieString), fileName, "${userInfoModel.url}/servicedesk/customer/portal/$portalID/create/$requestTypeID", "POST", params = createDataString).
            success { onSuccess(it) }.
            fail { onFailure(it) }
    }

    fun createAPIRequestPromise(userInfoModel: UserInfoModel, createDataString: String = "", activity: FragmentActivity, fileName: String, onSuccess: (Any?) -> Unit, onFailure: (Response) -> Unit) {
        // Sends createDataString as a raw JSON body to the REST create endpoint.
        doPromise(activity, mapOf(userInfoModel.authentication, "Content-Type" to "application/json"), fileName, "${userInfoModel.url}/rest/servicedeskapi/request", "POST", body = createDataString).
            success { onSuccess(it) }.
            fail { onFailure(it) }
    }

    fun getImagesTemporaryIdsPromise(fileUrl: String, index: Int, userInfoModel: UserInfoModel?, serviceDeskID: Int, activity: AppCompatActivity, attachmentsField: AttachmentsField?, pb_indicator: AVLoadingIndicatorView, fileName: String): Promise<JSONObject, Response> {
        val deferred = deferred<JSONObject, Response>()
        val url = "${userInfoModel?.url}/rest/servicedeskapi/servicedesk/$serviceDeskID/attachTemporaryFile"

        // Multipart upload under the part name "file". Jira requires "X-Atlassian-Token: nocheck"
        // for attachment uploads, and "X-ExperimentalApi: opt-in" for this endpoint.
        Fuel.upload(url).add(FileDataPart(File(fileUrl), name = "file")).
            header(mapOf(userInfoModel!!.authentication, "X-Atlassian-Token" to "nocheck", "X-ExperimentalApi" to "opt-in")).
            requestProgress { readBytes, totalBytes ->
                // upload progress in percent for the attachment at this index
                val progress = (readBytes.toFloat() / totalBytes.toFloat() * 100).toInt()
                // The progress callback is not on the main thread, so the view update is posted to
                // the UI thread.
                activity.runOnUiThread { attachmentsField?.setProgress(index, progress) }
            }.
            responseJson { request, response, result ->
                result.fold({ value ->
                    deferred.resolve(value.obj())
                }, { error ->
                    activity.runOnUiThread { pb_indicator.hide() }

                    file(
                        _context = activity,
                        _error_response_code = response.statusCode,
                        _is_get_user = request.method.value,
                        _json_object = null,
                        _error_response_message = response.responseMessage,
                        _get_user_exception = error.toString(),
                        _url_request = url,
                        _file_name = fileName
                    )?.execute()

                    // Unlike getApiFieldsPromise, failures here reject with the raw Response so
                    // callers can read its status.
                    deferred.reject(response)
                })
            }
        return deferred.promise
    }

    fun checkLicence(onSuccess: () -> Unit = {}, onFailure: (String, Response?) -> Unit = { _: String, _: Response? -> }, userInfoModel: UserInfoModel, db: UserInfoInterface, fileName: String = "") {
        val sharedPref = context?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)

        // The licence result is cached for 86_400_000 ms (24 hours). A stored timer of 0 means no
        // valid check has been recorded yet, so the network call goes ahead.
        if (sharedPref?.getLong("checkLicenseTimer", 0) != 0.toLong() && System.currentTimeMillis() - (context?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.getLong(
                "checkLicenseTimer", 0)!!) < 86_400_000) {
            onSuccess()
            return
        }
        // Cloud instances go to the licensing service and pass the accountId as userKey. Server
        // instances call their own plugin servlet.
        val url = if (userInfoModel.isCloud!!) {"https://licensing.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/license?cloudBaseUrl=${userInfoModel.url}&userKey=${if (userInfoModel.isCloud!!) userInfoModel.accountId else userInfoModel.userKey}"} else {"${userInfoModel.url}/plugins/servlet/branded/mfjsdc/license"}

        // The log file label becomes "getApiVersion" when no file name is given, and
        // "checkLicence" otherwise.
        doPromise(context, mapOf(userInfoModel.authentication),
                if (fileName.isEmpty()) "getApiVersion" else "checkLicence", url, "GET").
            success {
                try {
                    val editSharedPrefPath = context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                    val logClass = LogFileClass(context)

                    editSharedPrefPath.putString("addOnVersion", getAddOnVersion((it as JSONObject).optString("version", ""), userInfoModel))

                    when ((it as JSONObject).optString("result", "")) {
                        "valid" -> {
                            logClass.info("======> valid license")

                            // Only a "valid" result stamps the timer. Every other outcome leaves
                            // it alone, so the next call checks again.
                            editSharedPrefPath.putLong("checkLicenseTimer", System.currentTimeMillis())
                            editSharedPrefPath.putBoolean("isValidAddOn", true)
                            onSuccess()
                        }
                        "licenseExpired" -> {
                            logClass.error("======> licenseExpired")

                            editSharedPrefPath.putBoolean("isValidAddOn", false)
                            unRegisterFromPushNotification(model = userInfoModel)
                            userInfoModel.notificationEnabled = 0
                            onFailure("licenseExpired", null)
                        }
                        "noLicense" -> {
                            logClass.error("======> noLicense")

                            editSharedPrefPath.putBoolean("isValidAddOn", false)
                            unRegisterFromPushNotification(model = userInfoModel)
                            userInfoModel.notificationEnabled = 0
                            onFailure("noLicense", null)
                        }
                        else -> {
                            logClass.error("======> license error")

                            unRegisterFromPushNotification(model = userInfoModel)
                            userInfoModel.notificationEnabled = 0
                            onFailure("error", null)
                        }
                    }
                    // All edits, including addOnVersion, are committed here in one batch after the
                    // branch has run. db.updateUser then persists the notificationEnabled change.
                    editSharedPrefPath.apply()
                    db.updateUser(userInfoModel)
                } catch (e: Exception) {
                    val editSharedPrefPath = context!!.getSharedPreferences("checkLicencePromise", Context.MODE_PRIVATE)?.edit()

                    editSharedPrefPath?.putBoolean("isValidAddOn", false)
                    editSharedPrefPath?.apply()
                    onFailure("error", null)
                    writeLogs(context, "", "checkLicence", null, false, null, e)
                    LogFileClass(context).apply {
                        error("======> checkLicence Exception")
                        exception(e)
                        error("======> checkLicence Exception")
                    }
                }
            }.fail {
                // A status code of -1 is treated as no connection. In that case the stored flags,
                // the user row and the push registration are all left as they are.
                if (it.statusCode != -1) {
                    val editSharedPrefPath = context!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()

                    editSharedPrefPath.putBoolean("isValidAddOn", false)
                    editSharedPrefPath.putBoolean("isRegisteredToPushNotification", true)
                    userInfoModel.notificationEnabled = 0
                    editSharedPrefPath.apply()
                    db.updateUser(userInfoModel)
                    unRegisterFromPushNotification(model = userInfoModel)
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
        // Cloud installs always report this fixed label instead of the version returned by the
        // server.
        return if (userInfoModel.isCloud!!) "Cloud Add-on Up-To-Date" else version
    }

    fun registerToPushNotification(userkey: String = "", accountId: String = "", userInfoModel: UserInfoModel) {
        // Throws if this instance was built without an activity.
        val logClass = LogFileClass(context!!)
        val body = buildParams(userkey, accountId, userInfoModel)
        // The output of buildParams is appended directly after "Customer" in the path.
        val url = "${if (userInfoModel.isCloud!!) "https://licensing.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/Customer$body" else "${userInfoModel.url}/plugins/servlet/branded/mfjsdc/Customer$body"}"

        logClass.info("Start registering for push notifications")

        doPromise(context, mapOf(userInfoModel.authentication), "registerFromNotification", url, "POST", bodyDataString = "string").
        success {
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

}
