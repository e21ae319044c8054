/*
 * Fuel callback for byte-array requests that settles a Kovenant deferred once per response. It
 * logs nothing and has no try block, so an exception thrown here does not become a rejection.
 */
package Utils

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred

/**
 * Raw-bytes handler that resolves with the body bytes or rejects with the failed Response.
 */
class BytesResponseHandler(val deferred: Deferred<Any, Any>) :
        Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(req: Request, res: Response, data: Result<ByteArray, FuelError>) {
        val (bytes, err) = data
        // err and bytes come from destructuring the Result, so exactly one of them is set.
        if (err == null) {
            // Resolve Promise
            deferred.resolve(bytes!!)
        } else {
            // The rejection value is the Response, not the FuelError.
            deferred.reject(err.response)
        }
    }
}
