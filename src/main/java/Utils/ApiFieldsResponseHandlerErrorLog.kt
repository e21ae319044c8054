/*
 * Background task that ApiFieldsResponseHandler queues on its error branch. It writes the failure
 * Response with the error flag set, reading activity, url and fileName from the handler when it
 * runs.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs a failed request; no request payload is passed.
 */
internal class ApiFieldsResponseHandlerErrorLog(private val handler: ApiFieldsResponseHandler, private val response: Response): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            handler.activity!!,
            handler.url,
            handler.fileName,
            response,
            true
        )
    }

}
