/*
 * Wraps onSuccess as a (Any) -> Unit value, so it can be passed wherever a one-argument function
 * of Any is expected.
 */
package Utils

/**
 * Forwards the actions set unchanged to onSuccess, adding no handling of its own.
 */
internal class AvailableActionsSuccess(private val onSuccess: (actionsSet: Any) -> Unit): (Any) -> Unit {
    override fun invoke(data: Any) {
        onSuccess(data)
    }

}
