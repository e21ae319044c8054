/*
 * Opens a fixed documentation page in the browser through the fragment and touches none of the
 * three callbacks.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class OpenDocumentationAction(private val fragment: SettingsFragment) : (() -> Unit, () -> Unit, () -> Unit) -> Unit {

    override fun invoke(onProgress: () -> Unit, onDone: () -> Unit, onFail: () -> Unit) {
        fragment.openWebBrowser("https://docs.vendor.example/x/roCk")
    }
}
