package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs an exception thrown while handling a response; same payload choice,
 * with false and the exception.
 */
internal class NullableJsonPostDataResponseHandlerExceptionLog(private val promise: NullableJsonPostDataResponseHandler, private val response: Response, private val e: java.lang.Exception): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            promise.activityFragment,
            promise.url,
            promise.fileName,
            response,
            false,
            if (promise.dataArray.isNotEmpty()) promise.dataArray else promise.dataBodyString,
            e
        )
    }

}
