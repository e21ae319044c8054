/*
 * Wraps a success callback as a function object, forwarding any result unchanged.
 */
package Utils

class RequestPromiseSuccess(
        private val onSuccess: (Any) -> Unit
) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        onSuccess(it)
    }
}
