/*
 * Failure callback for the reset request; it ignores the response and posts
 * ResetPasswordFailureRunnable to the activity's UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

internal class ResetPasswordFailureCallback(
        internal val activity: ResetPasswordActivity
) : Function1<Response, Unit> {
    override fun invoke(it: Response) {
        activity.runOnUiThread(ResetPasswordFailureRunnable(this@ResetPasswordFailureCallback))
    }
}
