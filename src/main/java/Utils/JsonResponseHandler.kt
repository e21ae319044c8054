/*
 * Fuel callback that settles a Kovenant deferred from a JSON response. On success it resolves by
 * responseType and writes the response log on the calling thread. A FuelError rejects with that
 * error's Response and queues JsonResponseHandlerErrorLog. Any throw rejects with the callback's
 * Response if the deferred is still open, and queues JsonResponseHandlerExceptionLog. Both tasks
 * read activityFragment, url and fileName from this handler.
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
 * Same flow as JsonPostDataResponseHandler, except failure logs carry only the response.
 */
class JsonResponseHandler(val utilsClass: UtilsClass, val responseType: String, val deferred: Deferred<Any, Any>,
                            val activityFragment: FragmentActivity,
                            val url: String, val fileName: String) :
        Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {
    override fun invoke(req: Request, res: Response, data: Result<FuelJson, FuelError>) {
        try {
            // Fuel's Result destructures into value and error, and exactly one of the two is
            // non-null.
            val (json, err) = data
            if (err == null) {
                // Only these four responseType values settle the deferred on success.
                when (responseType) {
                    "string" -> deferred.resolve(json!!)
                    "obj" -> deferred.resolve(json?.obj()!!)
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(json?.array()!!)
                }

                // Runs after resolve, so callers get the result before this log is written.
                UtilsClass.writeLogs(activityFragment, url, fileName, res)

            } else {
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                err.response.data
                // Rejected with the failed Response before the background log is queued.
                deferred.reject(err.response)
                utilsClass.doAsync(task = JsonResponseHandlerErrorLog(this, res))
            }
        } catch (e: Exception) {
            // Catches throws from obj(), array() or the success log; only the first two leave the
            // deferred unsettled.
            if (!deferred.promise.isDone()) deferred.reject(res)
            // Queued on every throw, even when the deferred had already been resolved.
            utilsClass.doAsync(task = JsonResponseHandlerExceptionLog(this, res, e))
        }
    }
}
