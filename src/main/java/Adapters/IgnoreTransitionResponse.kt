package Adapters

import com.github.kittinunf.fuel.core.Response

/**
 * Ignores the response of a transition request.
 */
object IgnoreTransitionResponse: (String, Response?) -> Unit {
    /**
     * Module and response are both ignored; a null response is accepted.
     */
    override fun invoke(module: String, response: Response?) {
        // do nothing
    }
}
