/*
 * Holds the parent handler, the callback's Response and the Request until doAsync runs it. Named
 * arguments set isError and postData, so the other logging parameters keep their defaults.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for JsonParamsResponseHandler's error branch, with the request's parameters attached.
 */
class JsonParamsResponseHandlerErrorLog(val parent: JsonParamsResponseHandler, val res: Response, val req: Request) :
        Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Reads activity, url and file name from parent at run time.
        UtilsClass.writeLogs(parent.activityFragment, parent.url, parent.fileName, res, isError = true,
                postData = req.parameters)
    }
}
