/*
 * Handles a settings network response: it writes the response to the log on a background thread,
 * then posts the completion callback to the UI thread without waiting for logging to finish.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync

internal class SettingsFragmentResponseAction
    (
    private val fragment: SettingsFragment,
    private val url: String,
    private val onDone: () -> Unit
) : (Response) -> Unit {
    override fun invoke(p1: Response) {
        fragment.doAsync {
            UtilsClass.writeLogs(fragment.context,
                url, "Settings", p1, false)
        }
        fragment.activity?.runOnUiThread {
            onDone()
        }
    }
}
