/*
 * Hands off to the fragment's sendEmail() and ignores the progress, done and fail callbacks.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class SendEmailAction(private val fragment: SettingsFragment) : (() -> Unit, () -> Unit, () -> Unit) -> Unit {

    override fun invoke(onProgress: () -> Unit, onDone: () -> Unit, onFail: () -> Unit) {
        fragment.sendEmail()
    }
}
