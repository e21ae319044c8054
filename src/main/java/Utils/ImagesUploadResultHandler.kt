package Utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import com.wang.avi.AVLoadingIndicatorView
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync

internal class ImagesUploadResultHandler(
    private val utilsClass: UtilsClass,
    private val deferred: Deferred<Any, Response>,
    private val activity: AppCompatActivity,
    private val url: String,
    private val fileName: String,
    private val pbIndicator: AVLoadingIndicatorView
) : Function3<Request, Response, Result<FuelJson, FuelError>, Unit> {
    /**
     * Resolves the deferred with the parsed object, or rejects it with the error's response.
     */
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (jsonObject, error) = result
            if (error == null) {
                deferred.resolve(jsonObject!!.obj())
                UtilsClass.writeLogs(activity, url, fileName, response)
            } else {
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                deferred.reject(error.response)
                // Failure is logged in the background; success is logged on the calling thread.
                utilsClass.doAsync { UtilsClass.writeLogs(activity, url, fileName, response, true, request.parameters) }
            }
        } catch (e: Exception) {
            // Hides the indicator, rejects the deferred unless it was already settled, and logs
            // the exception.
            pbIndicator.visibility = View.GONE
            if (!deferred.promise.isDone()) deferred.reject(response)
            utilsClass.doAsync { UtilsClass.writeLogs(activity, url, fileName, response, false, request.parameters, e) }
        }
    }
}
