/*
 * Handles a failed create-screen request: re-enables creation, then on the UI thread hides the
 * loading indicator and shows an alert whose message is the error text UtilsClass derives from the
 * response.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class ApiRequestCallback(private val fragment: CreateScreenFragment): (Response) -> Unit {
    override fun invoke(it: Response) {
        fragment.disableCreate = false
        fragment.activity!!.runOnUiThread(object: Runnable {
            override fun run() {
                fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View.GONE
                MaterialDialog(fragment.activity!!).apply {
                    cornerRadius(10f)
                    title(R.string.alert)
                    // The dialog shows at once; the error text is built in the background and set
                    // as its message afterwards.
                    doAsync {
                        val text = UtilsClass.getErrorData(fragment.activity, it, R.string.unableToConnect)
                        uiThread { message(text = text) }
                    }
                    positiveButton(R.string.ok)
                }.show()
            }
        })
    }
}
