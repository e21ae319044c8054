/*
 * Reads activity, url and fileName from the outer handler when it runs, so it can be queued with
 * doAsync and still log against the handler that made it.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for JsonContentResponseHandler's error branch, with no parameters or body.
 */
internal class JsonContentResponseHandlerErrorLog(val outer: JsonContentResponseHandler, val response: Response):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Same log call as the error-path doAsync block, using the failure Response.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, true)
    }
}
