/*
 * Casts each success value to JSONObject before handing it to onSuccess.
 */
package Utils

import org.json.JSONObject

internal class InsightFieldsSuccess(private val onSuccess: (JSONObject) -> Unit) : (Any) -> Unit {
    override fun invoke(value: Any) {
        onSuccess(value as JSONObject)
    }
}
