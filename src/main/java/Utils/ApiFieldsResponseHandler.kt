/*
 * Fuel callback for JSON requests that settles a Kovenant deferred with the body's JSON object or
 * the error, and logs the exchange through UtilsClass.writeLogs. Successes log on the calling
 * thread. Failures and exceptions queue ApiFieldsResponseHandlerErrorLog or
 * ApiFieldsResponseHandlerExceptionLog with doAsync, and those tasks read activity, url and
 * fileName back from this handler.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync

internal class ApiFieldsResponseHandler(private val utils: UtilsClass, val deferred: Deferred<Any?, Exception>, val activity: FragmentActivity?, val url: String, val fileName: String): (Request, Response, com.github.kittinunf.result.Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: com.github.kittinunf.result.Result<FuelJson, FuelError>) {
        try {
            val (data, error) = result
            if (error == null) {
                // obj() needs a JSON object body; an array or non-JSON body throws before resolve,
                // so the catch rejects instead.
                deferred.resolve(data!!.obj())
                // With a null activity this throws after the deferred is resolved, and the catch
                // below then skips logging.
                UtilsClass.writeLogs(activity!!, url, fileName, response)
            }
            else {
                // Rejects with the FuelError itself, unlike the DoPromise handlers.
                deferred.reject(error)
                utils.doAsync(task = ApiFieldsResponseHandlerErrorLog(this, response))
            }
        } catch (e: java.lang.Exception){
            if (!deferred.promise.isDone()) deferred.reject(e)
            if (activity != null) utils.doAsync(task = ApiFieldsResponseHandlerExceptionLog(this, response, e))
        }
    }

}
