/*
 * Casts a success value to JSONObject and passes it on with null for the other two arguments.
 */
package Utils

import org.json.JSONArray
import org.json.JSONObject

internal class DetailsDataSuccess(private val onDetailsSuccess: (JSONObject?, JSONArray?, JSONObject?) -> Unit) : (Any) -> Unit {
    override fun invoke(value: Any) {
        onDetailsSuccess(value as JSONObject, null, null)
    }
}
