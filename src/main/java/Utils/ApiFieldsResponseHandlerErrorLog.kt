package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs a failed request; no request payload is passed.
 */
internal class ApiFieldsResponseHandlerErrorLog(private val promise: ApiFieldsResponseHandler, private val response: Response): (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(
            promise.activity!!,
            promise.url,
            promise.fileName,
            response,
            true
        )
    }

}
