/*
 * Receives the result of a Fuel JSON request and settles a Kovenant deferred with it. On success
 * the deferred resolves with the parsed JSON object and the response is logged on the calling
 * thread. On a FuelError the deferred is rejected and the logging moves to a background task. Any
 * exception thrown along the way is caught and logged in the background by
 * PortalsRefinedThemeExceptionLog, which reads the fragment and url back from this callback.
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

internal class PortalsRefinedThemeCallback(
        internal val fragment: PortalsFragment,
        private val deferred: Deferred<Any, Exception>,
        internal val url: String
) : Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {
    override fun invoke(
            request: Request,
            response: Response,
            result: Result<FuelJson, FuelError>
    ) {
        try {
            // Destructuring yields one non-null side: json on success, error on failure.
            val (json, error) = result
            when (error) {
                null -> {
                    deferred.resolve(json!!.obj())

                    UtilsClass.writeLogs(
                            fragment.requireActivity(),
                            url,
                            "PortalsFragment",
                            response
                    )
                }

                else -> {
                    deferred.reject(error)

                    fragment.doAsync(
                            task = RefinedThemeErrorLog(
                                    fragment = fragment,
                                    url = url,
                                    response = response
                            )
                    )
                }
            }
        } catch (e: Exception) {
            fragment.doAsync(
                    task = PortalsRefinedThemeExceptionLog(
                            callback = this@PortalsRefinedThemeCallback,
                            response = response,
                            e = e
                    )
            )
        }
    }
}
