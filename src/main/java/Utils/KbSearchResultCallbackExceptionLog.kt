/*
 * Serves as the doAsync task for a throw inside KbSearchResultCallback. The entry is flagged as
 * not an error, which tells it apart from the error task's entries for the same callback.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class KbSearchResultCallbackExceptionLog(
    private val handler: KbSearchResultCallback,
    private val response: Response,
    private val e: Exception
) : Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        // Logs a failed search in the background, including the response and the caught exception.
        UtilsClass.writeLogs(handler.activity, handler.url, handler.fileName, response, false, e)
    }
}
