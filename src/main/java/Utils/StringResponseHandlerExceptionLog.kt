/*
 * Background log task for the exception branch of StringResponseHandler, reusing the outer
 * handler's activity, url and file name; the async receiver is not read.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class StringResponseHandlerExceptionLog(val outer: StringResponseHandler, val response: Response, val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Exception-path log task: passes false and the caught exception with the Response.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, false, e)
    }
}
