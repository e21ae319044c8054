package Utils

import android.content.Context
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class JsonPostDataResponseHandlerErrorLog (
        private val promise: JsonPostDataResponseHandler,
        private val response: Response
): Function1<AnkoAsyncContext<UtilsClass>, Unit>{
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // activityFragment must be a Context or the cast throws. The array payload is logged when
        // it has entries, otherwise the body string.
        UtilsClass.writeLogs(
                promise.activityFragment as Context,
                promise.url,
                promise.fileName,
                response,
                true,
                if (!promise.dataArray.isEmpty()) promise.dataArray else promise.dataBodyString
        )
    }
}
