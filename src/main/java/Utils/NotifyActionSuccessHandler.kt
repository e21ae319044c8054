/*
 * Wraps a callback taking any value and forwards that value to it unchanged.
 */
package Utils

internal class NotifyActionSuccessHandler(
    private val onSuccess: (Any) -> Unit
): (Any) -> Unit {

    override fun invoke(p1: Any) {
        onSuccess(p1)
    }
}
