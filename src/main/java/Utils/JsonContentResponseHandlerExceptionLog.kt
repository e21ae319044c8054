/*
 * Holds what a background log of failed handling needs: the outer handler for its activity, url
 * and fileName, plus the Response and the exception. Running it writes one entry.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for JsonContentResponseHandler's exception path, with errorLog false.
 */
internal class JsonContentResponseHandlerExceptionLog(val outer: JsonContentResponseHandler, val response: Response,
                                     val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Exception-path log task: passes false plus the caught exception, along with the
        // callback's Response.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, false, e)
    }
}
