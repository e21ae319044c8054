/*
 * Fuel JSON callback that settles a Kovenant deferred and logs each response through
 * UtilsClass.writeLogs. Success resolves in the shape responseType names and logs on the calling
 * thread. A Fuel error rejects with the failed Response and logs in the background with the error
 * flag. An exception from either branch rejects with a Response built from url and also logs in
 * the background.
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
import java.net.URL

/**
 * Settles the deferred according to responseType, then logs the call; any other responseType value
 * settles nothing and only logs.
 */
internal class JsonContentResponseHandler(val utilsClass: UtilsClass, val responseType: String, val deferred: Deferred<Any, Any>, val activityFragment: FragmentActivity, val url: String, val fileName: String):
        ((Request, Response, Result<FuelJson, FuelError>) -> Unit) {
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try{
            // Result is either a success or a failure, so exactly one of json and error is
            // non-null.
            val (json, error) = result
            if(error == null){

                when(responseType){
                    "obj" -> {
                        val obj = json?.obj()
                        // A null body throws here and is rejected by the catch below.
                        deferred.resolve(obj!!)
                    }
                    "array" -> {
                        // array() throws for an object or non-JSON body, which lands in the catch.
                        val array = json?.array()
                        deferred.resolve(array!!)
                    }
                    "byteArray" -> {
                        // Resolves the whole FuelJson, not a byte array.
                        deferred.resolve(json!!)
                    }
                    "none" -> {
                        // An empty JSONObject keeps the resolved value non-null whatever the body
                        // held.
                        deferred.resolve(JSONObject())
                    }
                    "content" -> {
                        // content is the body text, so this case needs no particular JSON shape.
                        deferred.resolve(json!!.content)
                    }
                }
                // Placed after the when, so every success is logged even when responseType matched
                // no case.
                UtilsClass.writeLogs(activityFragment, url, fileName, response)
            }else{

                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                // The rejection value is the failed Response, not the FuelError.
                deferred.reject(error.response)
                // The block captures this handler's fields and the callback's Response, and may
                // run after invoke has returned.
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activityFragment, url, fileName, response, true)
                }
            }
        }catch (e: Exception){
            // A thrown exception has no Response of its own, so one is built from url.
            deferred.reject(Response.error(URL(url)))
            // The log gets the callback's Response, not the one built from url above, so it
            // records what the server actually returned.
            utilsClass.doAsync {
                UtilsClass.writeLogs(activityFragment, url, fileName, response, false, e)
            }
        }
    }
}
