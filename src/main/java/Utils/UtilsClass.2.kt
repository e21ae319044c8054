package Utils

import Models.ParticipantsModel
import Models.TransitionModel
import Models.UserInfoModel
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.customview.customView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.json.responseJson
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import mobile.infosysta.com.mobileforjiraservicedeskportal.BuildConfig
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.LoginActivity
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class UtilsClass(private val context: FragmentActivity? = null) {

    private fun buildParams(userkey: String? = "", accountId: String? = "", userInfoModel: UserInfoModel): String {
        // A null value throws at the !!. Only an empty string falls back to the key stored in
        // userInfoModel, which must then be non-null.
        val userKeyVar = if (userkey?.isNotEmpty()!!) userkey else userInfoModel.userKey!!
        val accountIdVar = if (accountId?.isNotEmpty()!!) accountId else userInfoModel.accountId!!

        // Only cloud requests carry the site URL. Server requests omit the parameter.
        val cloudBaseUrl = if (userInfoModel.isCloud!!) "&cloudBaseUrl=" + userInfoModel.url else ""

        // Cloud identifies the user by accountId and server by userKey. For a server user with key
        // "abc", this gives "?userKey=abc&deviceType=android&token=<saved TOKEN>".
        return "?userKey=" + (if (userInfoModel.isCloud!!) accountIdVar else userKeyVar) + "&deviceType=android&token=${context?.getSharedPreferences("myPreferences", android.content.Context.MODE_PRIVATE)?.getString("TOKEN", "")}${cloudBaseUrl}"
    }

    /**
     * Runs only if this device was registered for push notifications. It needs a non-null context
     * and userInfoModel.
     */
    fun unRegisterFromPushNotification(terminateUser: Boolean = false, userInfoModel: UserInfoModel?) {
        val lfc = LogFileClass(context!!)
        if (context.getSharedPreferences("myPreferences", android.content.Context.MODE_PRIVATE).getBoolean("isRegisteredToPushNotification", false)) {
            // Cloud users log out through a fixed hosted endpoint. Server users log out through
            // the plugin servlet under their instance URL.
            val url =
                if (userInfoModel!!.isCloud!!) "https://apps.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/CustomerLogout${buildParams(userInfoModel = userInfoModel)}"
                else "${userInfoModel.url + "/plugins/servlet/branded/mfjsdc/CustomerLogout" + buildParams(userInfoModel = userInfoModel)}"

            // dataArray is left at its default empty list, so this takes the raw-body POST path
            // with an empty body.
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
                    // The separator is written only when the JSON log file already exists.
                    if (file.exists()) lfc.debug("-----------")

                    // Local logout happens only after the server confirms. On failure the user
                    // stays logged in. context must be an AppCompatActivity here.
                    if (terminateUser) AppUserDataResetFunctions().logoutCurrentOrAllUsers(context as AppCompatActivity)
                }
                .fail { error ->

                    lfc.error("======> POST | unRegisterFromPushNotification | FAIL")
                    lfc.error(error)
                    lfc.error("======> POST | unRegisterFromPushNotification | FAIL")

                }
        }
    }

    companion object {
        /**
         * When isError is true, response must be non-null. Otherwise the exception is logged.
         * exception is required in both cases.
         */
        fun writeLogs(
            context: Context,
            url: String,
            fileName: String,
            response: Response? = null,
            isError: Boolean = false,
            postData: Any? = null,
            exception: Exception
        ) {

            try {

                val lfc = LogFileClass(context)

                if (isError) {
                    lfc.debug("======> ${response!!.statusCode} | $url | $fileName | FAIL")
                    lfc.error(response.toString())
                } else {
                    lfc.debug("======> $url | $fileName | EXCEPTION")
                    lfc.exception(exception)
                }
                lfc.debug("======> $url | $fileName | ${if (isError) "FAIL" else "EXCEPTION"}")
                if (postData != null) lfc.error(postData.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Sends one request chosen by method and settles the returned promise. It resolves only on
     * HTTP 200 with no Fuel error and rejects with the Response. For most JSON methods,
     * responseType "obj" resolves the Response itself, while "array" and the others resolve JSON
     * text.
     */
    fun doPromise(
        activityFragment: FragmentActivity,
        headers: Map<String, String> = mapOf(),
        fileName: String,
        url: String,
        method: String = "GET",
        responseType: String = "obj",
        imagePath: String = "",
        imageKeyName: String = "",
        dataArray: ArrayList<Pair<String, Any>>? = arrayListOf(),
        dataBodyString: String = "",
        downloadType: String = "",
        downloadPrefix: String = "temp",
        downloadSuffix: String = ".tmp",
        isLogin: Boolean = false,
        onDownloadProgress: (progress: Int) -> Unit = {}
    ): Promise<Any, Response> {

        val deferred = deferred<Any, Response>()

        val globalUser = activityFragment.application as GlobalVariableClass


        // On a server instance, every request except getApiVersion is held back until the add-on
        // API version has been accepted. Cloud instances always pass this check.
        if (fileName != "getApiVersion" && !globalUser.validAddOnAPIVersion && !globalUser.getIsCloud()) {
            handleAddonErrorMessages(activityFragment, globalUser)
        } else {
            when (method) {
                "DOWNLOAD" -> {
                    when (downloadType) {
                        "download" -> {
                            Fuel.download(url)
                                .fileDestination { _, _ ->
                                    return@fileDestination File.createTempFile(downloadPrefix, downloadSuffix)
                                }
                                .progress { readBytes, totalBytes ->
                                    val progress = ((readBytes.toDouble() / totalBytes.toDouble()) * 100.0f).toInt()
                                    // Progress arrives on a network thread, so it is posted to the
                                    // UI thread before reaching the callback, which may touch
                                    // views.
                                    activityFragment.runOnUiThread {
                                        onDownloadProgress(progress)
                                    }
                                }
                                .header(headers)
                                .response { _, response, result ->
                                    val (_, error) = result
                                    if (error == null && response.statusCode == 200) {
                                        // Resolves with the raw response bytes.
                                        deferred.resolve(result.get())
                                    } else {
                                        deferred.reject(response)
                                    }
                                }
                        }
                        "get" -> {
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
                    url.httpDelete().header(headers)
                        .responseJson { _, response, result ->
                            val (data, error) = result
                            if ((error == null && response.statusCode == 200)) {
                                if (!result.get().obj().has("errors")) {
                                    if (responseType == "string") {
                                        deferred.resolve(data?.array().toString())
                                    } else if (responseType == "obj") {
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
                    Fuel.upload(url)
                        .add(FileDataPart(File(imagePath), name = imageKeyName))
                        .header(headers)

                        .responseJson { _, response, result ->
                            val (data, error) = result
                            if ((error == null && response.statusCode == 200)) {
                                // A 200 reply whose JSON carries "errors" is rejected like an HTTP
                                // failure.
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
                    // A non-empty dataArray is sent as form parameters, or as multipart when
                    // imagePath is also set. An empty dataArray sends dataBodyString as the raw
                    // body.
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
                            url.httpPost(dataArray)
                                .header(headers)
                                .responseJson { request, response, result ->

                                    val (data, error) = result
                                    val responseText = result.get().obj()

                                    if (responseText.has("errors")) {
                                        try {
                                            if (responseText.get("errors") is JSONArray) {
                                                val errorArray = responseText.get("errors") as JSONArray
                                                // An authentication error in the first entry ends
                                                // the session. The server's "errms" text is shown,
                                                // this activity is closed and the login screen is
                                                // opened. While logging in (isLogin), this redirect
                                                // is skipped.
                                                if (errorArray[0].toString().contains("the Authenticated")) {
                                                    if (!isLogin) {
                                                        Toast.makeText(activityFragment, responseText.get("errms").toString(), Toast.LENGTH_LONG).show()
                                                        (activityFragment as AppCompatActivity).finish()
                                                        activityFragment.startActivity(Intent(activityFragment, LoginActivity::class.java))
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
                                        if (responseType == "array") deferred.resolve(data?.array().toString())
                                        else deferred.resolve(data?.obj().toString())
                                    } else {
                                        deferred.reject(response)
                                    }

                                }
                        }

                    } else {
                        url.httpPost()
                            .header(headers)
                            .body(dataBodyString)
                            .responseJson { _, response, result ->
                                val (data, error) = result

                                if ((error == null && response.statusCode == 200)) {
                                    // A 200 reply that still contains "errors" counts as a
                                    // failure.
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
                }
                "PUT" -> {
                    // Same three-way choice as POST: multipart, form parameters, or raw body.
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
                                                // Same session-ending path as POST, but here it runs
                                                // even during login.
                                                if (errorArray[0].toString().contains("the Authenticated")) {
                                                    Toast.makeText(activityFragment, responseText.get("errms").toString(), Toast.LENGTH_LONG).show()
                                                    (activityFragment as AppCompatActivity).finish()
                                                    activityFragment.startActivity(Intent(activityFragment, LoginActivity::class.java))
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
                    url.httpGet().header(headers)
                        .responseString { _, response, result ->
                            val (_, error) = result
                            if (error == null && response.statusCode == 200) {
                                // Resolves with the body as plain text, with no JSON parsing.
                                deferred.resolve(result.get())
                            } else {
                                deferred.reject(response)
                            }
                        }

                }
                "GET" -> {
                    // Catches only exceptions thrown while building or sending the request.
                    // Failures inside the callback are not routed here.
                    try {
                        url.httpGet()
                            .header(headers)
                            .responseJson { _, response, result ->
                                val (data, error) = result
                                if ((error == null && response.statusCode == 200)) {
                                    if (!result.get().obj().has("errors")) {
                                        if (responseType == "string") {
                                            deferred.resolve(data?.array().toString())
                                        } else {
                                            // Any responseType other than "string" or "array"
                                            // resolves the JSONObject itself. getTransitionData
                                            // relies on this.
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
                        // No reply exists here, so the rejection carries an empty error Response.
                        deferred.reject(Response.error())
                        // Logging runs in the background so the caller's thread is not held up by
                        // file writes.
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

        return deferred.promise
    }


    fun handleAddonErrorMessages(activity: FragmentActivity, globalUser: GlobalVariableClass) {
        // The add-on version differs but is listed as compatible, so only a dismissible update
        // notice is shown and validAddOnAPIVersion stays as it is.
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

        // Both views must exist in the dialog's custom layout, or findViewById returns null.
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

                // Each entry must have name, accountId, displayName, emailAddress, active and
                // avatarUrls."48x48". A missing key throws a JSONException.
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

                // Success callbacks do not run on the UI thread, so the dialog list and spinner
                // are updated through runOnUiThread.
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
            .fail { error ->
                aiv_indicator.smoothToHide()
            }


    }

    // The id may come as a number or as a string
    private fun getID(item: JSONObject): Any {
        // optInt also parses numeric strings, so "42" gives 42, while "abc" gives 0 and falls back
        // to the string "abc". An id of 0 (or "0") ends up as the string "0", and a missing id
        // gives the empty string.
        var id: Any = item.optInt("id", 0)
        if (id == 0) {
            id = item.optString("id")
        }
        return id
    }

    /**
     * The dialog is shown with its spinner before anything is fetched. The licence is checked
     * first, and transitions are loaded only if it passes.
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
                        // When alerts are enabled, the list is shown only if licErrorMessage
                        // returns false.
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
            { _, _ ->
                aivdview.smoothToHide()
            },
            userInfoModel,
            Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
        )


    }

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
                    // The default "GET"/"obj" combination resolves a JSONObject, so this cast
                    // holds.
                    onSuccess(it as JSONObject)
                }
                .fail { error ->
                    onFailure(error)
                }
        } catch (e: Exception) {
            // Only synchronous errors from starting the request land here. HTTP failures go to
            // onFailure.
            writeLogs(activity, "", "getTransitionData", exception = e)

            val lfc = LogFileClass(activity)
            lfc.error("======> getTransitionData Exception")
            lfc.exception(e)
            lfc.error("======> getTransitionData Exception")
        }
    }

}
