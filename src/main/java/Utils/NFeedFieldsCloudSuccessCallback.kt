/*
 * Casts the success payload to a nullable JSONObject. Any other type throws ClassCastException.
 */
package Utils

import org.json.JSONObject

internal class NFeedFieldsCloudSuccessCallback(private val onSuccess: (data: JSONObject?) -> Unit):(Any) -> Unit{
    override fun invoke(it: Any) {
        onSuccess(it as JSONObject?)
    }

}
