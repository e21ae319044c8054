package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for UtilsClassDoPromise11's exception path, with the request parameters and the
 * caught exception.
 */
class UtilsClassDoPromise11_2(val parent: UtilsClassDoPromise11, val res: Response, val req: Request,
                              val e: Exception) :
        Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(parent.activityFragment, parent.url, parent.fileName, res, false,
                postData = req.parameters, exception = e)
    }
}
