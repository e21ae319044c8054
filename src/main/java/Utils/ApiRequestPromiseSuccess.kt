/*
 * Wraps a JSON success callback as a function object that accepts any result.
 */
package Utils

import org.json.JSONObject

class ApiRequestPromiseSuccess(
        private val onSuccess: (JSONObject) -> Unit
): Function1<Any, Unit>{
    override fun invoke(it: Any) {
        // Throws ClassCastException when the result is not a JSONObject.
        onSuccess(it as JSONObject)
    }
}
