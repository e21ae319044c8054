/*
 * Handles a failed details request on the UI thread: hides the indicator, stops the swipe refresh
 * and shows an alert dialog whose message comes from the response.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ShowDetailsFailureTask(private val fragment: DetailsInformationTabFragment,
                             private val response: Response): Runnable {
    override fun run() {
        fragment.hideIndicator()
        fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.
            isRefreshing = false
        val dialog = MaterialDialog(fragment.activity!!)
        dialog.cornerRadius(10f)
        dialog.title(R.string.alert)
        // The error text is built off the UI thread by doAsync and set through uiThread; the
        // dialog shows at once with its title and OK button, and the message appears once ready.
        dialog.doAsync{
            val text = UtilsClass.getErrorData(fragment.activity, response, R.string.unableToConnect)
            uiThread { dialog.message(text = text) }
        }
        dialog.positiveButton(R.string.ok)
        dialog.show()
    }
}
