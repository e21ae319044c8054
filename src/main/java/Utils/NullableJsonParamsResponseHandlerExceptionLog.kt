/*
 * Queued from the handler's catch block, so response is the callback's own Response, not one taken
 * from a FuelError. The entry is flagged as not an error, which tells it apart from the error
 * task's entries.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs an exception thrown while handling a response, with the request's
 * parameters and the exception.
 */
internal class NullableJsonParamsResponseHandlerExceptionLog(private val handler: NullableJsonParamsResponseHandler, private val response: Response, private val request: Request, private val e: java.lang.Exception): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            handler.activityFragment,
            handler.url,
            handler.fileName,
            response,
            false,
            request.parameters,
            e
        )
    }

}
