/*
 * Passes a failed models response to the request's onLoginModelFail callback on the activity's UI
 * thread.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

class LoginResponseFail(
        private val request: LoginRequest
): Function1<Response, Unit> {
    override fun invoke(response: Response) {
        request.activity.runOnUiThread(object: Runnable{
            override fun run() {
                request.onLoginModelFail(response)
            }
        })
    }
}
