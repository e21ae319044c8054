/*
 * Background log task bound to one LoginFormResponseHandler, for throws while handling a response.
 * The handler's activity, address, file name and payloads go into one entry with the response,
 * flagged as not an error.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class LoginFormResponseHandlerExceptionLog(val outer: LoginFormResponseHandler, val response: Response,
                                     val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Exception-path log task with the same payload choice, plus the caught exception.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, false, (if(outer.dataArray.isNotEmpty()) outer.dataArray else outer.dataBodyString), e)
    }
}
