package Utils

import android.content.Context
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class JsonPostDataResponseHandlerExceptionLog (
        private val promise: JsonPostDataResponseHandler,
        private val response: Response,
        private val e: Exception
): Function1<AnkoAsyncContext<UtilsClass>, Unit>{
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
            // Like the error log, but with false and the caught exception. The array wins over
            // the body string when it is non-empty.
            UtilsClass.writeLogs(
                promise.activityFragment as Context,
                promise.url,
                promise.fileName,
                response,
                false,
                if (!promise.dataArray.isEmpty()) promise.dataArray else promise.dataBodyString,
                e
            )
    }
}
