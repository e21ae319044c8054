package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background log for UtilsClassDoPromise2's error branch, with no parameters or body.
 */
class UtilsClassDoPromise2_1(val parent: UtilsClassDoPromise2, val res: Response) :
        Function1<AnkoAsyncContext<UtilsClass>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(parent.activityFragment, parent.url, parent.fileName, res, errorLog = true)
    }
}
