/*
 * Background log task for the Fuel failure branch of StringResponseHandler, writing with the outer
 * handler's activity, url and file name and the failed Response.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class StringResponseHandlerErrorLog(val outer: StringResponseHandler, val response: Response):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Error-path log task; true matches the flag used on the Fuel failure branch.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, true)
    }
}
