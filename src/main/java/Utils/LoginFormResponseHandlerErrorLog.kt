/*
 * Background log task bound to one LoginFormResponseHandler. It reads the handler's activity,
 * address, file name and payloads, and pairs them with the failed response, flagged as an error.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class LoginFormResponseHandlerErrorLog(val outer: LoginFormResponseHandler, val response: Response):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Error-path log task; logs dataArray when it has entries, otherwise dataBodyString.
        UtilsClass.writeLogs(outer.activityFragment, outer.url, outer.fileName, response, true, (if(outer.dataArray.isNotEmpty()) outer.dataArray else outer.dataBodyString))
    }
}
