/*
 * Fuel callback that settles a nullable-typed Kovenant deferred from a JSON response. Its failure
 * logs take request.parameters as the payload, so the log tasks are given the Request. On success
 * it resolves by responseType and logs on the calling thread. A FuelError rejects and queues
 * NullableJsonParamsResponseHandlerErrorLog. Any throw rejects with the callback's Response if the
 * deferred is still open, and queues the exception task.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

internal class NullableJsonParamsResponseHandler(private val utils: UtilsClass, val responseType: String, val deferred: Deferred<Any?, Any?>, val activityFragment: FragmentActivity, val url: String, val fileName: String): (Request, Response, com.github.kittinunf.result.Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: com.github.kittinunf.result.Result<FuelJson, FuelError>) {
        try {
            // Exactly one of data and error is non-null, so data!! holds on the success branch.
            val (data, error) = result
            if (error == null) {
                // Any other responseType leaves the deferred unsettled, yet the response is still
                // logged.
                when (responseType) {
                    "string" -> deferred.resolve(data!!)
                    "obj" -> deferred.resolve(data!!.obj())
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(data!!.array())
                }
                // Logged after resolving, so a throw here is caught below while the caller already
                // has its result.
                UtilsClass.writeLogs(activityFragment, url, fileName, response)
            }
            else {
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                // Rejects with the response held by the FuelError, not the error itself.
                deferred.reject(error.response)
                utils.doAsync(task = NullableJsonParamsResponseHandlerErrorLog(this, response, request))
            }
        } catch (e: java.lang.Exception){
            // Example: responseType "obj" with an array body makes obj() throw before any resolve,
            // so the deferred is still open and is rejected here.
            if (!deferred.promise.isDone()) deferred.reject(response)
            // Queued on every throw, whether or not the deferred settled above.
            utils.doAsync(task = NullableJsonParamsResponseHandlerExceptionLog(this, response, request, e))
        }
    }

}
