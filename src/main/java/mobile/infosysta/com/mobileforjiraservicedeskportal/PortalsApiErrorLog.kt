/*
 * Background task that logs a portals request that came back with an error. It passes the
 * handler's URL, the response and true to UtilsClass.writeLogs. The async context is not used.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

internal class PortalsApiErrorLog(
    private val handler: PortalsApiResponseHandler,
    private val response: Response
) : (AnkoAsyncContext<PortalsFragment>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<PortalsFragment>) {
        UtilsClass.writeLogs(
            handler.fragment.requireActivity(),
            handler.url,
            "PortalsFragment",
            response,
            true
        )
    }
}
