/*
 * Log task for a failed request that pairs an outer JsonParamsInlineLogResponseHandler with the
 * callback's Response and Request. When run, it writes one error-flagged entry using the handler's
 * activity, url and fileName.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class JsonParamsInlineLogResponseHandlerErrorLog(val outer: JsonParamsInlineLogResponseHandler, val response: Response,
                                     val request: Request):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Error-path log task that also records the request parameters taken from the callback.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, true, request.parameters)
    }
}
