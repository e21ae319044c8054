/*
 * Handles a Fuel JSON response by settling a Kovenant deferred and logging the exchange. On
 * success it resolves with the parsed JSON object and logs on the calling thread. On a Fuel error
 * it rejects with that error and logs in the background with the error flag true.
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

internal class KbArticlesRequestCallback(private val utilsClass: UtilsClass,
                                         private val deferred: Deferred<Any, Exception>,
                                         private val activity:FragmentActivity?,
                                         private val url:String,
                                         private val fileName:String):(Request, Response, Result<FuelJson, FuelError>) -> Unit{
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {

      try{
          val (json, e) = result
          if(e == null){
              deferred.resolve(json!!.obj())
              // This runs after resolve, so if it throws (for example when activity is null) the
              // catch sees the promise already done, skips the reject and only logs.
              writeLogs(activity!!,url,fileName,response)
          }else {
              deferred.reject(e)
            utilsClass.doAsync {
                writeLogs(activity!!,url,fileName,response,true)
            }
          }

      } catch (e:Exception){
          // Unexpected exceptions reject the deferred unless it was already settled, and are
          // logged off the calling thread with flag false and the exception; activity is passed
          // as is.
          if (!deferred.promise.isDone()) deferred.reject(e)
          utilsClass.doAsync {
              writeLogs(activity,url,fileName,response,false,e)
          }
      }
    }

}
