/*
 * Background task that logs the response and the caught exception for the callback's URL with the
 * flag false, passing the fragment's activity, which is null once detached.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

class RequestsModelExceptionTask(private val callback : RequestsModelCallback,
                                 private val response : Response,
                                 private val e : Exception) : (AnkoAsyncContext<RequestTypesFragment>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<RequestTypesFragment>) {
        UtilsClass.writeLogs(callback.fragment.activity, callback.url, "RequestTypesFragment", response, false,e)
    }
}
