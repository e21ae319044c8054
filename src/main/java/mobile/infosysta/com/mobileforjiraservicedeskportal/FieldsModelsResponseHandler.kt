/*
 * A Fuel callback that settles a Kovenant deferred with the JSON of a response and logs the
 * exchange. On success the deferred resolves with the JSON object, and logging runs on the calling
 * thread. On a FuelError it rejects with that error, and logging runs in the background with the
 * error flag set. The url and params are used only for logging.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

internal class FieldsModelsResponseHandler(private val fragment: CreateScreenFragment, private val deferred: Deferred<JSONObject, Exception>, private val url : String, private val params : String) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            // component1 holds the success value and component2 the FuelError. Only one of them is
            // set.
            val json = result.component1()
            val error = result.component2()

            if (error == null) {
                deferred.resolve(json!!.obj())
                // Logging comes after resolve. If logging throws, the catch below sees isDone as
                // true and does not settle the deferred a second time.
                UtilsClass.writeLogs(fragment.activity!!, url, "CreateScreenFragment", response, postData = params)

            } else {
                deferred.reject(error)
                fragment.doAsync {
                    UtilsClass.writeLogs(fragment.activity!!, url, "CreateScreenFragment", response, true, params)
                }
            }

        } catch (e: Exception) {
            // This catches a null json or a detached fragment. A deferred not yet settled rejects
            // with the exception. Logging is skipped when the activity is gone.
            if (!deferred.promise.isDone()) deferred.reject(e)
            if (fragment.activity != null) {
                fragment.doAsync {
                    UtilsClass.writeLogs(fragment.activity, url, "CreateScreenFragment", response, false, params, exception = e)
                }

            }
        }
    }

}
