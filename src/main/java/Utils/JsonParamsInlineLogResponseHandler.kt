/*
 * Fuel JSON callback that settles a Kovenant deferred according to responseType and logs each
 * exchange. Successes log synchronously. A Fuel error and an exception thrown during handling both
 * log in doAsync blocks with request.parameters; the exception path also passes the exception and
 * the error flag false.
 */
package Utils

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
 * Like JsonContentResponseHandler, but with a "string" type and request parameters added to failure
 * logs; unmatched responseType values settle nothing.
 */
internal class JsonParamsInlineLogResponseHandler(val utilsClass: UtilsClass, val responseType: String, val deferred: Deferred<Any, Any>, val activityFragment: FragmentActivity, val url: String, val fileName: String):
        ((Request, Response, Result<FuelJson, FuelError>) -> Unit) {
    /**
     * Fuel calls this once per request; request is read only for its parameters in the failure
     * logs.
     */
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try{
            val (json, error) = result
            // Result holds either a value or an error, never both.
            if(error == null){
                when(responseType){
                    "obj" -> {
                        // obj() parses the body as a JSON object and throws for an array or
                        // non-JSON body, which the catch then handles.
                        val obj = json?.obj()
                        deferred.resolve(obj!!)
                    }
                    "array" -> {
                        // array() likewise throws for an object body.
                        val array = json?.array()
                        deferred.resolve(array!!)
                    }
                    "string" -> {
                        // "string" resolves the whole FuelJson, not a String.
                        deferred.resolve(json!!)
                    }
                    "none" -> {
                        // An empty JSONObject gives callers a non-null value when the body is
                        // ignored.
                        deferred.resolve(JSONObject())
                    }
                }
                // Logged even when responseType matched none of the cases.
                UtilsClass.writeLogs(activityFragment, url, fileName, response)
            }else{
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                // Rejects with the failure Response; request.parameters go only to the log.
                deferred.reject(error.response)
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activityFragment, url, fileName, response, true, request.parameters)
                }
            }
        }catch (e: Exception){
            // isDone covers the case where resolve succeeded and the success log then threw. A
            // throw before resolve, for example from obj(), leaves the deferred pending, so it is
            // rejected here with the callback's Response.
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync {
                // The request parameters and the caught exception are logged together, with the
                // error flag false.
                UtilsClass.writeLogs(activityFragment, url, fileName, response, false, request.parameters, e)
            }
        }
    }
}
