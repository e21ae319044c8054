package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import com.wang.avi.AVLoadingIndicatorView
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Fuel callback that settles the deferred: resolved with the response's JSON object on success,
 * rejected with the error's response on failure.
 */
class UploadImagesPromiseHandler(private val fragment: CommentFragment, private val deferred: Deferred<JSONObject, Response>, private val url: String) : ((Request, Response, Result<FuelJson, FuelError>) -> Unit) {
    override fun invoke(request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (responseJSON, error) = result
            if (error == null) {
                deferred.resolve(responseJSON!!.obj())
                UtilsClass.writeLogs(fragment.activity, url, "CreateScreenFragment", response, false)
            } else {
                // The body is read into memory once here: the failure callbacks and the background log
                // both read it, and two first reads of its stream at once fail.
                error.response.data
                deferred.reject(error.response)
                // Failure logs run off the calling thread and include the request parameters; the
                // success log above runs inline without them.
                fragment.doAsync {
                    UtilsClass.writeLogs(fragment.activity, url, "CreateScreenFragment", response, true, request.parameters)
                }
            }
        } catch (exception: Exception) {
            // A body that is not a JSON object rejects a deferred not yet settled, with the response.
            if (!deferred.promise.isDone()) deferred.reject(response)
            (fragment.view!!.findViewById(R.id.pb_indicator) as AVLoadingIndicatorView).visibility = View.GONE
            fragment.doAsync {
                UtilsClass.writeLogs(fragment.activity, url, "CreateScreenFragment", response, false, request.parameters, exception)
            }
        }
    }

}
