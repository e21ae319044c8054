/*
 * Adapts a no-argument login failure callback to a Response handler. The callback always runs on
 * the activity's UI thread, and the Response is ignored.
 */
package Utils

import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.Response

class LoginFailure(
        private val activity: AppCompatActivity,
        private val onLoginFail: () -> Unit
): Function1<Response, Unit> {
    override fun invoke(it: Response) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                onLoginFail()
            }
        })
    }
}
