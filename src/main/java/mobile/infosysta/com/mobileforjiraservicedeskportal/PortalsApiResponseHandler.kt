/*
 * Fuel callback for a portals request that settles a Kovenant Deferred and logs the outcome. On
 * success it resolves the deferred with the response's JSON object and writes a log on the calling
 * thread. On a FuelError it rejects the deferred and logs in the background through
 * PortalsApiErrorLog. An exception thrown during either branch is logged in the background through
 * PortalsApiExceptionLog.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result

import nl.komponents.kovenant.Deferred

import org.json.JSONObject
import org.jetbrains.anko.doAsync

internal class PortalsApiResponseHandler(
    internal val fragment: PortalsFragment,
    private val deferred: Deferred<JSONObject, Exception>,
    internal val url: String
) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (data, error) = result
            if (error == null) {
                // The deferred is resolved before logging. If writeLogs then throws, the result
                // has already been delivered and only the exception log follows.
                deferred.resolve(data!!.obj())
                UtilsClass.writeLogs(
                    fragment.requireActivity(),
                    url,
                    "PortalsFragment",
                    response
                )
            } else {
                deferred.reject(error)
                fragment.doAsync(task = PortalsApiErrorLog(this, response))
            }
        } catch (e: Exception) {
            fragment.doAsync(task = PortalsApiExceptionLog(this, response, e))
        }
    }
}
