/*
 * Passes each Fuel Response it receives straight to the onDetailsFail callback.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

internal class DetailsDataFailure(private val onDetailsFail: (Response) -> Unit) : (Response) -> Unit {
    override fun invoke(response: Response) {
        onDetailsFail(response)
    }
}
