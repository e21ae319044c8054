/*
 * Settles a Kovenant deferred from a Fuel JSON response and logs the exchange. A successful result
 * resolves with the JSON object and is logged immediately. A FuelError rejects with that error and
 * is logged through doAsync with the error flag set.
 */
package Utils

import Utils.UtilsClass.Companion.writeLogs
import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync

internal class KbSearchResultCallback(private val utilsClass: UtilsClass,
                                      private val deferred: Deferred<Any, Exception>,
                                      val activity: FragmentActivity?,
                                      val url:String,
                                      val fileName:String) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {
  override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
    try {
      val (json, e) = result
      if (e == null) {
        deferred.resolve(json!!.obj())

        // Because logging follows resolve, a failure here reaches the catch with the promise done,
        // so the outcome seen by callers stays a success.
        writeLogs(activity!!,url,fileName,response)
      } else {

        deferred.reject(e)

        utilsClass.doAsync {
          writeLogs(activity!!,url,fileName,response, true)
        }
      }






    } catch (e: Exception) {
      // Any exception thrown above rejects the deferred unless it was already settled, and goes to
      // the logger with flag false and the exception itself.
      if (!deferred.promise.isDone()) deferred.reject(e)
      utilsClass.doAsync {
        writeLogs(activity!!,url,fileName,response, false, e)
      }
    }
  }

}
