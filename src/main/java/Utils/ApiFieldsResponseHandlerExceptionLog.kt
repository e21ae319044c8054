/*
 * Queued from ApiFieldsResponseHandler's catch block. When run, it logs the Response together with
 * the caught exception and the error flag false, reading activity, url and fileName back from the
 * handler.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs an exception raised while handling a response, with a null payload.
 */
internal class ApiFieldsResponseHandlerExceptionLog(private val handler: ApiFieldsResponseHandler, private val response: Response, private val e: java.lang.Exception): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        // Only scheduled when the activity is set
        UtilsClass.writeLogs(
            handler.activity!!,
            handler.url,
            handler.fileName,
            response,
            false,
            null,
            e
        )
    }

}
