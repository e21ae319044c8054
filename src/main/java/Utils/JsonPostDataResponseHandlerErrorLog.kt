/*
 * Log task holding a JsonPostDataResponseHandler and a failed Response. When run, it writes one
 * error-flagged entry using the handler's activity, url and fileName. It reads the payload from
 * the handler at that moment, so entries added to dataArray before it runs are logged too.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class JsonPostDataResponseHandlerErrorLog (
        private val handler: JsonPostDataResponseHandler,
        private val response: Response
): Function1<AnkoAsyncContext<UtilsClass>, Unit>{
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // The array payload is logged when it has entries, otherwise the body string.
        UtilsClass.writeLogs(
                handler.activityFragment,
                handler.url,
                handler.fileName,
                response,
                true,
                if (!handler.dataArray.isEmpty()) handler.dataArray else handler.dataBodyString
        )
    }
}
