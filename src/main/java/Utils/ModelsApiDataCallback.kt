/*
 * Wraps a success lambda as a function object, forwarding data unchanged.
 */
package Utils

internal class ModelsApiDataCallback(private val onSuccess: (data: Any) -> Unit): (Any) -> Unit {

    override fun invoke(data: Any) {
        onSuccess(data)
    }

}
