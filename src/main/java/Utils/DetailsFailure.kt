/*
 * Forwards each Fuel Response, named error here, unchanged to the onFailure callback.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

internal class DetailsFailure(private val onFailure: (Response) -> Unit) : (com.github.kittinunf.fuel.core.Response) -> Unit {
    override fun invoke(error: com.github.kittinunf.fuel.core.Response) {
        onFailure(error)
    }
}
