/*
 * Background task that logs an exception thrown while a portals response was being handled. It
 * passes the handler's URL, the response, false and the exception to UtilsClass.writeLogs. It
 * hands over the fragment's nullable activity rather than calling requireActivity.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

internal class PortalsApiExceptionLog(
    private val handler: PortalsApiResponseHandler,
    private val response: Response,
    private val e: Exception
) : (AnkoAsyncContext<PortalsFragment>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<PortalsFragment>) {
        UtilsClass.writeLogs(
            handler.fragment.activity,
            handler.url,
            "PortalsFragment",
            response,
            false,
            e
        )
    }
}
