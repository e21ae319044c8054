/*
 * Adapts a Fuel JSON response to a Kovenant deferred for the request-types screen. An answer
 * without error resolves with the body as a JSON object and is logged on the calling thread. An
 * error rejects and is logged in the background. An exception thrown while handling is logged in
 * the background together with the response.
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

/**
 * Fuel handler: settles the deferred with the JSON object or the error. Failure logging runs
 * through doAsync, off the main thread.
 */
class RequestTypesRefinedThemeCallback(
    val fragment: RequestTypesFragment, private val deferred: Deferred<Any, Exception>,
    val url: String) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            //analyse response
            val (responseJSON, error) = result
            if (error == null) {
                //success
                deferred.resolve(responseJSON!!.obj())
                // This log call runs after resolving, so a failure here reaches the catch with the
                // deferred already settled.
                UtilsClass.writeLogs(fragment.requireActivity(), url, "RequestTypesFragment", response)
            } else {
                //error
                deferred.reject(error)
                // Rejects before queuing the log task, so waiting callers never wait on logging.
                fragment.doAsync(task = RequestTypesRefinedThemeErrorTask(this, response))
            }
        } catch (exception: Exception) {
            fragment.doAsync(task = RequestTypesRefinedThemeExceptionTask(this, response, exception))
        }
    }
}
