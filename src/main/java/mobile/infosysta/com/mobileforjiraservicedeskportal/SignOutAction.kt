/*
 * Delegates sign-out to the fragment; none of the passed callbacks is invoked.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class SignOutAction(private val fragment: SettingsFragment) : (() -> Unit, () -> Unit, () -> Unit) -> Unit {

    override fun invoke(onProgress: () -> Unit, onDone: () -> Unit, onFail: () -> Unit) {
        fragment.signOut()
    }
}
