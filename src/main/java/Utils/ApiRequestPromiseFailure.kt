/*
 * Wraps a failure callback as a function object that hands each failed Response to it unchanged.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

class ApiRequestPromiseFailure(
        private val onFailure: (Response) -> Unit
): Function1<Response, Unit>{
    override fun invoke(it: Response) {
        onFailure(it)
    }

}
