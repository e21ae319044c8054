/*
 * Queued from the handler's catch block, after the deferred was rejected unless it had already
 * settled. The response is the callback's own, and an empty dataArray means the body string is
 * what gets logged.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs an exception thrown while handling a response; same payload choice,
 * with false and the exception.
 */
internal class NullableJsonPostDataResponseHandlerExceptionLog(private val handler: NullableJsonPostDataResponseHandler, private val response: Response, private val e: java.lang.Exception): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            handler.activityFragment,
            handler.url,
            handler.fileName,
            response,
            false,
            if (handler.dataArray.isNotEmpty()) handler.dataArray else handler.dataBodyString,
            e
        )
    }

}
