/*
 * Run by doAsync on a UtilsClass receiver after the handler has already rejected its deferred, so
 * it only writes. The entry is error-flagged and holds the handler's activity, address and file
 * name plus the failed response.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs a failed request, sending the array payload when non-empty, else the
 * body string.
 */
internal class NullableJsonPostDataResponseHandlerErrorLog(private val handler: NullableJsonPostDataResponseHandler, private val response: Response): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            handler.activityFragment,
            handler.url,
            handler.fileName,
            response,
            true,
            if (handler.dataArray.isNotEmpty()) handler.dataArray else handler.dataBodyString
        )
    }

}
