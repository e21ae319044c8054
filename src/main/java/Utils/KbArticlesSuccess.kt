/*
 * Passes the first two articles of the list to onSuccess; fewer than two throws.
 */
package Utils

import org.json.JSONObject

internal class KbArticlesSuccess(private val onSuccess: (JSONObject, JSONObject) -> Unit) : (List<JSONObject>) -> Unit {
    override fun invoke(articles: List<JSONObject>) {
        onSuccess(articles[0], articles[1])
    }
}
