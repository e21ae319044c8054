/*
 * Runs on Anko's background executor. It writes the parent's activity, address and file name, the
 * response passed from the catch block, and the exception that block caught.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for JsonResponseHandler's exception path, with errorLog false.
 */
class JsonResponseHandlerExceptionLog(val parent: JsonResponseHandler, val res: Response, val e: Exception) :
        Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(parent.activityFragment, parent.url, parent.fileName, res, false, e)
    }
}
