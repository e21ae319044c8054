package Utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.oshi.libsearchtoolbar.SearchAnimationToolbar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.LoginActivity
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class UtilsClass(private val context: FragmentActivity? = null){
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
        // The placeholder is shown both while loading and on error.
        picasso?.load(imageURL)?.fit()?.centerCrop()?.placeholder(placeholderIcon)?.error(placeholderIcon)?.
        into(imageContainer,object:Callback{
            override fun onSuccess() {
                // Callbacks are posted through the constructor's activity, so with a null context
                // neither callback runs.
                context?.runOnUiThread{
                    onSuccess.invoke()
                }
            }

            override fun onError(e: Exception?) {
                context?.runOnUiThread{
                    onFailure.invoke(e!!)
                }
            }
        })
    }
    companion object {

        /**
         * Builds an HTTP Basic header, e.g. "user:pass" gives "Basic dXNlcjpwYXNz". NO_WRAP keeps
         * the Base64 on one line, as a header value needs. Characters outside ISO-8859-1 are
         * encoded as '?'.
         */
        fun authentication(userName: String = "",
            password: String = "",
            charset: Charset = StandardCharsets.ISO_8859_1): String {

            val value = "$userName:$password"
            val auth = "Basic " + Base64.encodeToString(value.toByteArray(charset),
                Base64.NO_WRAP)
            return auth

        }
        /**
         * get screen width
         * @param context
         * @return int
         */

        fun getScreenWidthFragment(context: Context): Int {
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
            val handler = Handler(Looper.getMainLooper())
            val delay = 1000L // milliseconds
            var lastTextEdit = 0L
            var currentString =""
            // Debounce: each query change cancels the pending check and posts a new one 1000 ms
            // later, so typing "a", "ab" within a second delivers only "ab". The check needs only
            // 500 ms since the last edit, so a delayed post always passes it.
            val inputFinishChecker = Runnable {
                if (System.currentTimeMillis() > lastTextEdit + delay - 500) {
                    onTextChanged.invoke(currentString)
                }
            }
            searchView.setSearchHint(searchHint)
            searchView.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed(          Runnable {
                searchView.requestFocus();
                searchView.show(true);
            }, 100)
            searchView.setOnSearchQueryChangedListener(object :SearchAnimationToolbar.OnSearchQueryChangedListener{
                override fun onSearchQueryChanged(query: String, isCancelled: Boolean) {
                    // Cancelling bypasses the debounce and fires at once, using onClear when
                    // given, otherwise an empty query.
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
            MenuItemCompat.setOnActionExpandListener(
                searchView.searchToolbar.menu.findItem(R.id.lib_search_toolbar_action_filter_search),
                object : MenuItemCompat.OnActionExpandListener {

                    // Returning true lets the action view expand and collapse. Returning false
                    // would block it.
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
            // The avatar type depends on the app name: one app uses issue-type avatars, all others
            // request-type avatars. A null iconId becomes "null" in the path.
            return "${if(context.getString(R.string.app_name) != "Samplecare") "/servicedesk/customershim/secure/viewavatar?avatarType=SD_REQTYPE&avatarId="else "/servicedesk/customershim/secure/viewavatar?avatarType=issuetype&avatarId=" }$iconId&format=png"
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
            // When items are already shown, errors go to a dialog. With an empty list they fill
            // the empty-state layout, so emptyStateID must be non-null then, except for 403 and
            // unlisted 404 calls.
            if (itemsCount != 0) {
                MaterialDialog(context).show {
                    this.cornerRadius(10f)
                    title(R.string.alert)
                    // The message is built off the main thread. The dialog shows its title and
                    // button first and gets the text afterwards.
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
                        // The cast and the !! require the application to be GlobalVariableClass.
                        // Cloud users get the sign-out dialog. Others are logged in again and the
                        // failed call is rerun.
                        if((context as AppCompatActivity).application?.let { (it as GlobalVariableClass).isCloud  }!! ){
                            showUnauthorizedDialog(context)
                        }else{
                            UtilsClass().apply { this.doLogin(context, "CommonFunctions - errorHandler", globalUser!!.baseUrl, globalUser.userName, globalUser.userPassword, { restartAPI.invoke() }) }
                        }
                    }
                    404 -> {
                        // A 404 for any other apiCall leaves the screen unchanged.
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
                        // -1 is the status used when no response was received.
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
        MaterialDialog(context).show {
            this.cornerRadius(10f)
            title(R.string.authorizationTitle)
            message(R.string.authorizationMessage)
            // Sign-out clears the session, opens the login screen and finishes this activity.
            // context must be an AppCompatActivity.
            positiveButton(R.string.signout) { (context as AppCompatActivity).application.let {
                (it as GlobalVariableClass).logOut()
            }
                context.startActivity(Intent(context, LoginActivity::class.java))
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

            var getErrorData: String? = ""

            // A null response returns "" rather than the fallback string.
            if(response != null){
                getErrorData = if(response.data.isNotEmpty()){
                    // Priority: an "errors" array, then "errorMessages", then "errorMessage", then
                    // the fallback. A body that isn't a JSON object makes JSONObject throw.
                    when {
                            JSONObject(String(response.data,Charsets.UTF_8)).has("errors") -> {
                                if(JSONObject(String(response.data,Charsets.UTF_8)).optJSONArray("errors")!!.length() != 0){
                                    var fullMessage = ""
                                    JSONObject(String(response.data,Charsets.UTF_8)).optJSONArray("errors")!!.let {
                                        for(i in 0 until it.length()){
                                            // Each entry ends with a newline. An entry without
                                            // errorMessage uses the fallback, so
                                            // [{"errorMessage":"A"},{}] gives "A\n" followed by
                                            // the fallback and "\n". context must be non-null
                                            // here.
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
                    // An empty body reports the exception text when one is given.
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
            val logFile = LogFileClass(context)
            // isError logs a failed response. Otherwise an exception is logged in full when url is
            // non-empty, or as its message only. Without an exception a success entry is written.
            if(isError){
                logFile.error("======> Response Error $url")
                logFile.error("======> File Name $fileName")
                if(postData != null){
                    logFile.error("===> Post Data <===")
                    logFile.error("$postData")
                    logFile.error("===> Post Data <===")
                }
                logFile.error("Status : ${response?.statusCode}")
                // A null response also passes this check, so "null" is logged.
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
        fun checkVersionIfLessThen(version: String, context: Context): Boolean {
            val sharedPref = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
            val thisOne = sharedPref?.getString("jiraVersion", "0.0.0")
            // The part after the first "-" is dropped before splitting on dots. With no saved
            // value, "0.0.0" makes every three-part version compare as newer or equal.
            val list:List<String> = thisOne?.split("-")?.get(0)?.split(".")!!
            val nextOne = version.split(".")
            // Returns true when the stored version is lower than or equal to the given one. For
            // example, a stored "8.13.1-x" is cut to "8.13.1", which against "8.14.0" gives true,
            // and against "8.13.1" also gives true. A stored "8.15.0" against "8.14.9" gives
            // false. Both versions need three numeric parts, or indexing and toInt throw.
            return  (list[0].toInt() < nextOne[0].toInt() ||
                    (list[0].toInt() == nextOne[0].toInt() && list[1].toInt() < nextOne[1].toInt()) ||
                    (!(list[0].toInt() == nextOne[0].toInt() && list[1].toInt() > nextOne[1].toInt()) &&
                    ((list[0].toInt() == nextOne[0].toInt() && list[1].toInt() == nextOne[1].toInt() && list[2].toInt() < nextOne[2].toInt()) ||
                    (!(list[0].toInt() == nextOne[0].toInt() && list[1].toInt() == nextOne[1].toInt() && list[2].toInt() > nextOne[2].toInt())
                    && (list[0].toInt() == nextOne[0].toInt() && list[1].toInt() == nextOne[1].toInt() && list[2].toInt() == nextOne[2].toInt())))))
        }
    }
}
