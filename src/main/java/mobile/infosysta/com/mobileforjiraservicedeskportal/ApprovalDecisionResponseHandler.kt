/*
 * Reports a failed approval-decision request: on the UI thread it stops the refresh spinner and
 * opens a titled dialog whose error text is filled in afterwards.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import Utils.UtilsClass

internal class ApprovalDecisionResponseHandler(
        private val fragment: DetailsInformationTabFragment
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        fragment.activity!!.runOnUiThread {
            fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
            MaterialDialog(fragment.activity!!).show {
                cornerRadius(10f)
                title(R.string.alert)
                // The error text is built off the main thread, so the dialog first shows only its
                // title and OK button and gains the message once the background work returns.
                doAsync {
                    val text = UtilsClass.getErrorData(fragment.activity, response, R.string.unableToConnect)
                    // Here it is the dialog itself, because doAsync was started inside show with
                    // the dialog as its receiver.
                    uiThread { it.message(text = text) }
                }
                positiveButton(R.string.ok)
            }
        }
    }
}
