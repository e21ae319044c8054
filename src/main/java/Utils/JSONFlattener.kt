/*
 * parseJSON builds a new result from data on each call by recursing through flatten, which carries
 * the dotted path built so far. The class can therefore be reused.
 */
package Utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns nested JSON into one flat object whose keys are the paths to the leaf values, joined by
 * dots; array entries use their index. For example {"a":{"b":[{"c":1}]}} gives {"a.b.0.c":1}.
 * Anything that is not a JSON object or array gives an empty object.
 */
class JSONFlattener(private val data: Any?) {

    fun parseJSON(): JSONObject {
        val flat = JSONObject()
        flatten("", data, flat)
        return flat
    }

    private fun flatten(path: String, value: Any?, flat: JSONObject) {
        // The root has an empty path, so its children start without a leading dot.
        val prefix = if (path.isEmpty()) "" else "$path."
        // Empty objects and arrays add no key, so {"a":{}} gives {}. A JSONObject.NULL leaf is
        // stored as it is, and a root scalar is dropped because its path is empty.
        when (value) {
            is JSONObject -> value.keys().forEach { flatten(prefix + it, value.opt(it), flat) }
            is JSONArray -> for (i in 0 until value.length()) flatten(prefix + i, value.opt(i), flat)
            else -> if (path.isNotEmpty()) flat.put(path, value)
        }
    }
}
