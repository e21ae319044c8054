/*
 * Hands each Fuel Response it is invoked with straight to the onFailure callback, unchanged.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

internal class InsightFieldsFailure(private val onFailure: (Response) -> Unit) : (com.github.kittinunf.fuel.core.Response) -> Unit {
    override fun invoke(response: com.github.kittinunf.fuel.core.Response) {
        onFailure(response)
    }
}
