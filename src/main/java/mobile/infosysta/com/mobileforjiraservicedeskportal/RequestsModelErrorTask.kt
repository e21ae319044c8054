/*
 * Background task that logs the failed response for the callback's URL with the flag true;
 * requireActivity throws if the fragment is detached.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

class RequestsModelErrorTask(private val callback : RequestsModelCallback,
                             private val response : Response) : (AnkoAsyncContext<RequestTypesFragment>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<RequestTypesFragment>) {
        UtilsClass.writeLogs(callback.fragment.requireActivity(), callback.url, "RequestTypesFragment", response, true)
    }
}
