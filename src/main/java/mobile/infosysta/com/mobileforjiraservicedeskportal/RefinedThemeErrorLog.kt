/*
 * Background task that logs an error response for the given URL. It passes the response and true
 * to UtilsClass.writeLogs. It takes the fragment and the URL directly instead of reading them from
 * a response handler.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.AnkoAsyncContext

internal class RefinedThemeErrorLog(
    private val fragment: PortalsFragment,
    private val url: String,
    private val response: Response
) : (AnkoAsyncContext<PortalsFragment>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<PortalsFragment>) {
        UtilsClass.writeLogs(
            fragment.requireActivity(),
            url,
            "PortalsFragment",
            response,
            true
        )
    }
}
