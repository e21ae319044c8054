package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs a failed request, sending the array payload when non-empty, else the
 * body string.
 */
internal class NullableJsonPostDataResponseHandlerErrorLog(private val promise: NullableJsonPostDataResponseHandler, private val response: Response): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            promise.activityFragment,
            promise.url,
            promise.fileName,
            response,
            true,
            if (promise.dataArray.isNotEmpty()) promise.dataArray else promise.dataBodyString
        )
    }

}
