/*
 * Serves as the doAsync task for a KbSearchResultCallback failure: it writes one entry flagged as
 * an error, pairing the callback's address and file name with the failed response.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class KbSearchResultCallbackErrorLog(
    private val handler: KbSearchResultCallback,
    private val response: Response
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        // Runs inside doAsync; the handler's activity must be non-null, or !! throws.
        UtilsClass.writeLogs(handler.activity!!, handler.url, handler.fileName, response, true)
    }
}
