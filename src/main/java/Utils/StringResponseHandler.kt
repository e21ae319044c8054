/*
 * Turns a Fuel string reply into the outcome of a Kovenant deferred and logs every exchange
 * through UtilsClass.writeLogs. A successful body resolves the deferred. A FuelError rejects the
 * deferred with the error's Response, and the log is then written through utilsClass.doAsync with
 * the flag true. An exception thrown while handling either branch is logged the same way, with
 * false and the exception.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync

/**
 * Callback for string bodies: resolves the body text and rejects with the failure Response.
 */
internal class StringResponseHandler(val utilsClass:UtilsClass ,val deferred: Deferred<Any, Any>, val activityFragment: FragmentActivity, val url: String, val fileName: String):
        ((Request, Response, Result<String, FuelError>) -> Unit) {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        try{
            // Destructuring the Result gives the body and the FuelError; a null error selects the
            // success branch, where the body is read with !!.
            val (body, error) = result
            if(error == null){

                deferred.resolve(body!!)
                // Success is logged on the callback thread, while failures are logged through
                // doAsync.
                UtilsClass.writeLogs(activityFragment, url, fileName, response)
            }else{
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                deferred.reject(error.response)
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activityFragment, url, fileName, response, true)
                }
            }
        }catch (e: Exception){
            // This catch also covers a throw from resolve or reject, so such a failure still
            // reaches the log.
            utilsClass.doAsync {
                UtilsClass.writeLogs(activityFragment, url,  fileName, response, false, e)
            }
        }
    }
}
