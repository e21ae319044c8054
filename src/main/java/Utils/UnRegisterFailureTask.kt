/*
 * Logs that removing a customer from push notifications failed, writing the given Fuel response
 * through the handler's log file when run as an Anko async task.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

internal class UnRegisterFailureTask(private val handler : UnRegisterResponseHandler,
                                     private val response: Response) : (AnkoAsyncContext<UtilsClass>) -> Unit{

    override fun invoke(context: AnkoAsyncContext<UtilsClass>) {
        handler.logFile.error("Unable to remove customer from push notification : $response")
    }
}
