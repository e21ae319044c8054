/*
 * Forwards each Fuel Response it is invoked with, unchanged, to the callback given at
 * construction.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

internal class AvailableActionsFailure(private val onFailure: (Response) -> Unit) : (com.github.kittinunf.fuel.core.Response) -> Unit {
    override fun invoke(response: com.github.kittinunf.fuel.core.Response) {
        onFailure(response)
    }
}
