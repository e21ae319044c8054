/*
 * On failure, it removes the exact "atl_token" to atlToken pair from the request data list, if a
 * list was given. It then passes the Response on.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

class RequestPromiseFailure(
        private val createDataString: ArrayList<Pair<String, Any>>?,
        private val atlToken: String,
        private val onFailure: (Response) -> Unit
) : Function1<Response, Unit> {
    override fun invoke(it: Response) {
        createDataString?.remove("atl_token" to atlToken)
        onFailure(it)
    }
}
