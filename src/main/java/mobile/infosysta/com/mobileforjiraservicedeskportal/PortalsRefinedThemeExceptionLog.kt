/*
 * Background task that logs an exception caught by PortalsRefinedThemeCallback. It passes the
 * callback's fragment activity and url, the response, false and the exception to
 * UtilsClass.writeLogs, and it does not use the AnkoAsyncContext argument.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class PortalsRefinedThemeExceptionLog(
        private val callback: PortalsRefinedThemeCallback,
        private val response: Response,
        private val e: Exception
) : Function1<AnkoAsyncContext<PortalsFragment>, Unit> {
    override fun invoke(it: AnkoAsyncContext<PortalsFragment>) {
        UtilsClass.writeLogs(
                callback.fragment.activity,
                callback.url,
                "PortalsFragment",
                response,
                false,
                e
        )
    }
}
