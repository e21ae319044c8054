/*
 * Fuel callback for form posts that settles a Kovenant deferred from a JSON response. When isLogin
 * is set and the call succeeds, the Set-Cookie values are trimmed, joined into one string and
 * saved as headerCookies in the myPreferences store. The deferred is then resolved by responseType
 * and the response logged on the calling thread. A FuelError rejects with its Response; any throw
 * rejects with the callback's Response if the deferred is still open. Both failure paths log in a
 * doAsync lambda on utilsClass.
 */
package Utils

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * On login, stores the response cookies before settling the deferred; failure logs carry dataArray
 * when it is non-empty, else dataBodyString.
 */
internal class LoginFormResponseHandler(val utilsClass: UtilsClass, val isLogin: Boolean, val activityFragment: FragmentActivity, val responseType: String, val deferred: Deferred<Any, Any>, val url: String, val fileName: String, val dataArray: ArrayList<*>, val dataBodyString: String):
        ((Request, Response, Result<FuelJson, FuelError>) -> Unit) {
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {


        try{
            // Exactly one of json and error is non-null.
            val (json, error) = result
            if(error == null){

                // Cookies are saved before resolve, so code continuing from the deferred already
                // sees them; apply updates the in-memory preferences at once.
                if (isLogin){
                    // Fuel returns every Set-Cookie value the response carried, one entry per
                    // cookie.
                    val cookies = response.header("Set-Cookie")
                    // With no Set-Cookie header, the previously stored cookies are kept.
                    if (cookies.isNotEmpty()) {
                        var cookiesString = ""
                        cookies.forEach {
                            var cookie = it
                            // Only the first matching rule applies to each cookie. Example: "a=1;
                            // Max-Age=60; Path=/" becomes "a=1;".
                            if (cookie.indexOf(" Max-Age=") != -1) {
                                // The cut starts at the space before Max-Age and runs to the end,
                                // so any attribute after Max-Age is removed with it.
                                val lastIndex = cookie.indexOf(" Max-Age=")
                                val subStr = cookie.substring(lastIndex, cookie.length)
                                cookie = cookie.replace(subStr, "")
                            } else if (cookie.indexOf(" Path=/; Secure; HttpOnly") != -1) {
                                // Matches only this exact spacing and order. Example: "b=2;
                                // Path=/; Secure; HttpOnly" becomes "b=2;".
                                cookie = cookie.replace(" Path=/; Secure; HttpOnly", "")
                            } else if (cookie.indexOf("  Path=/; Secure") != -1) {
                                cookie = cookie.replace("  Path=/; Secure", "")
                            }
                            // Pieces are appended with no separator between them.
                            cookiesString += cookie
                        }

                        // Replaces any cookie string stored earlier.
                        val sp = activityFragment.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                        val editor = sp.edit()
                        editor.putString("headerCookies", cookiesString)
                        editor.apply()
                    }
                }
                // "obj" resolves a JSONObject, "array" a JSONArray, "string" the FuelJson itself
                // and "none" an empty JSONObject. A body of the wrong shape makes obj() or array()
                // throw into the catch, which then rejects.
                when(responseType){
                    "obj" -> {
                        val obj = json?.obj()
                        deferred.resolve(obj!!)
                    }
                    "array" -> {
                        val array = json?.array()
                        deferred.resolve(array!!)
                    }
                    "string" -> {
                        deferred.resolve(json!!)
                    }
                    "none" -> {
                        deferred.resolve(JSONObject())
                    }
                }
                // If this throws, the catch finds the deferred already resolved and only queues
                // the exception log.
                UtilsClass.writeLogs(activityFragment, url, fileName, response)
            }else{

                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                deferred.reject(error.response)
                utilsClass.doAsync {
                    // Logs whichever request payload was used.
                    UtilsClass.writeLogs(activityFragment, url, fileName, response, true, (if(dataArray.isNotEmpty()) dataArray else dataBodyString))
                }
            }
        }catch (e: Exception){

            // A parse failure or a throw in the cookie step leaves the deferred open for this
            // reject; a throw from the success log does not.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync {
                // Unlike the error branch, the entry carries the exception and the error flag is
                // false.
                UtilsClass.writeLogs(activityFragment, url, fileName, response, false, (if(dataArray.isNotEmpty()) dataArray else dataBodyString), e)
            }
        }
    }
}
