/*
 * Wraps a response callback so it can be passed where a Fuel failure handler is expected.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

internal class NotifyActionFailureHandler(
    private val onFailure: (Response) -> Unit
): (Response) -> Unit {

    override fun invoke(response: Response) {
        onFailure(response)
    }
}
