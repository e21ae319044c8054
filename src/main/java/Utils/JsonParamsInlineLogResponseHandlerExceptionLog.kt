/*
 * Log task that keeps the outer JsonParamsInlineLogResponseHandler, the Response, the Request and
 * a caught exception until it runs. It then writes one entry using the handler's activity, url and
 * fileName.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class JsonParamsInlineLogResponseHandlerExceptionLog(val outer: JsonParamsInlineLogResponseHandler, val response: Response,
                                     val request: Request, val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Exception-path log task: passes false, the request parameters and the caught exception.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, false, request.parameters, e)
    }
}
