/*
 * Background log task for JsonPostDataResponseHandler's exception path, shaped as an Anko doAsync
 * task on a UtilsClass receiver. It reads the handler's activity, address, file name and payload
 * when it runs, and writes one entry with the response and the caught exception.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class JsonPostDataResponseHandlerExceptionLog (
        private val handler: JsonPostDataResponseHandler,
        private val response: Response,
        private val e: Exception
): Function1<AnkoAsyncContext<UtilsClass>, Unit>{
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
            // Like the error log, but with false and the caught exception. The array wins over
            // the body string when it is non-empty.
            UtilsClass.writeLogs(
                handler.activityFragment,
                handler.url,
                handler.fileName,
                response,
                false,
                if (!handler.dataArray.isEmpty()) handler.dataArray else handler.dataBodyString,
                e
            )
    }
}
