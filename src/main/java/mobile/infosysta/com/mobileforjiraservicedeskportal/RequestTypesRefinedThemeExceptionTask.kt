/*
 * A background task that logs an exception thrown while the request-types answer was handled,
 * together with its response and url.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Logs the caught exception with the response. Uses activity, not requireActivity, so a detached
 * fragment passes null instead of throwing.
 */
class RequestTypesRefinedThemeExceptionTask(private val callback : RequestTypesRefinedThemeCallback,
                                       private val response : Response,
                                       private val e : Exception) : (AnkoAsyncContext<RequestTypesFragment>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<RequestTypesFragment>) {
        // Passes false and the exception; the error task passes true and no exception.
        UtilsClass.writeLogs(callback.fragment.activity, callback.url, "RequestTypesFragment", response, false, e)
    }
}
