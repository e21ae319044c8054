package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class ShowFailureDialogRunnable(private val fragment: DetailsCommentTabFragment, private val response: Response) : Runnable {
    override fun run() {
        fragment.hideIndicator()

        this.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

        val dialog = MaterialDialog(fragment.activity!!)
        dialog.cornerRadius(literalDp = 10f)
        dialog.title(R.string.alert)
        // The error text is built in a background task, so the dialog is shown before its message
        // is set on the UI thread.
        dialog.doAsync {
            val text = UtilsClass.getErrorData(fragment.activity, response, R.string.unableToConnect)
            uiThread { dialog.message(text = text) }
        }
        dialog.positiveButton(R.string.ok)
        dialog.show()
    }
}
