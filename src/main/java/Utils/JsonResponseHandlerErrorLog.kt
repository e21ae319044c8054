/*
 * Runs on Anko's background executor with a UtilsClass receiver it ignores. It writes one
 * error-flagged entry from the parent's activity, address and file name, plus the response.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for JsonResponseHandler's error branch, with no parameters or body.
 */
class JsonResponseHandlerErrorLog(val parent: JsonResponseHandler, val res: Response) :
        Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(parent.activityFragment, parent.url, parent.fileName, res, isError = true)
    }
}
