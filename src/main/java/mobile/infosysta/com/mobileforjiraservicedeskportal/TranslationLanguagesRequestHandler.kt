/*
 * Handles a failed translation-languages request by writing the response to the logs under
 * "Settings" with the request URL.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync
import Utils.UtilsClass

class TranslationLanguagesRequestHandler(
    private val fragment: SettingsFragment,
    private val url: String,
    private val onFail: () -> Unit
) : (Response) -> Unit {

    override fun invoke(response: Response) {
        // The log is written in the background, so onFail below runs at once without waiting for
        // it.
        fragment.doAsync {
            UtilsClass.Companion.writeLogs(fragment.context, url, "Settings", response, false)
        }

        onFail.invoke()
    }
}
