/*
 * Run by doAsync on a UtilsClass receiver after the handler has already rejected its deferred, so
 * it only writes. The entry is error-flagged and holds the handler's activity, address and file
 * name plus the failed response.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs a failed request, using the request's parameters as the logged
 * payload.
 */
internal class NullableJsonParamsResponseHandlerErrorLog(private val handler: NullableJsonParamsResponseHandler, private val response: Response, private val request: Request): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            handler.activityFragment,
            handler.url,
            handler.fileName,
            response,
            true,
            request.parameters
        )
    }

}
