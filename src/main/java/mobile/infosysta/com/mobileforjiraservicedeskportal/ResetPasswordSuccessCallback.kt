/*
 * Success callback for the reset request that ignores its value and posts
 * ResetPasswordSuccessRunnable to the activity's UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class ResetPasswordSuccessCallback(
        internal val activity: ResetPasswordActivity
) : Function1<Any, Unit> {
    override fun invoke(it: Any) {
        activity.runOnUiThread(ResetPasswordSuccessRunnable(this@ResetPasswordSuccessCallback))
    }
}
