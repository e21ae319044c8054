/*
 * Queued from JsonParamsResponseHandler's catch block. When run, it reads activity, url and
 * fileName from parent and writes one entry for the Response with the error flag false.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for JsonParamsResponseHandler's exception path, with the request parameters and the
 * caught exception.
 */
class JsonParamsResponseHandlerExceptionLog(val parent: JsonParamsResponseHandler, val res: Response, val req: Request,
                              val e: Exception) :
        Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(parent.activityFragment, parent.url, parent.fileName, res, false,
                postData = req.parameters, exception = e)
    }
}
