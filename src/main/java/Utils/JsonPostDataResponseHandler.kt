/*
 * Fuel JSON callback that resolves a Kovenant deferred in the shape responseType names and logs
 * successes at once. On a Fuel error or a thrown exception it rejects and logs in a doAsync block.
 * Those failure logs record the sent payload, chosen between dataArray and dataBodyString.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Fuel JSON handler that settles the deferred by responseType and logs the exchange. dataArray and
 * dataBodyString go only into failure logs.
 */
class JsonPostDataResponseHandler(val utilsClass: UtilsClass, val responseType: String, val deferred: Deferred<Any, Any>,
                            val activityFragment: FragmentActivity,
                            val url: String, val fileName: String,
                            val dataArray: ArrayList<Any>, val dataBodyString: String) :
    Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {
    override fun invoke(req: Request, res: Response, data: Result<FuelJson, FuelError>) {
        try {
            // obj() or array() on a body of the other shape throws and is handled by the catch
            // below.
            val (json, err) = data
            if (err == null) {
                // Values other than the four cases leave the deferred pending, though the log
                // below still runs.
                when (responseType) {
                    "string" -> deferred.resolve(json!!)
                    "obj" -> deferred.resolve(json?.obj()!!)
                    "none" -> deferred.resolve(JSONObject())
                    "array" -> deferred.resolve(json?.array()!!)
                }

                // The success log is written on the calling thread; the failure paths log in the
                // background.
                UtilsClass.writeLogs(activityFragment, url, fileName, res)

            } else {
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                err.response.data
                // Rejects with the failed Response rather than the FuelError, before queuing the
                // log.
                deferred.reject(err.response)
                utilsClass.doAsync {
                    // dataArray is logged whenever it has entries. For example, an empty dataArray
                    // with a dataBodyString of {"a":1} logs the string.
                    UtilsClass.writeLogs(activityFragment, url, fileName, res, isError = true,
                            postData = if (dataArray.isNotEmpty()) dataArray else dataBodyString)
                }
            }
        } catch (e: Exception) {
            // Skipped if resolve already ran before the throw, as when the success log fails;
            // otherwise the pending deferred is rejected with the callback's res.
            if (!deferred.promise.isDone()) deferred.reject(res)
            utilsClass.doAsync {
                // Same payload choice as the error branch, plus the caught exception and the error
                // flag false.
                UtilsClass.writeLogs(activityFragment, url, fileName, res, false,
                        postData = if (dataArray.isNotEmpty()) dataArray else dataBodyString, exception = e)
            }
        }
    }
}
