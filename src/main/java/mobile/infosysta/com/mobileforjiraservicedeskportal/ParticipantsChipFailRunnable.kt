/*
 * Reports a refused participant removal on the UI thread. It stops the refresh spinner and opens
 * an alert with an OK button, whose message is filled in from the response in the background.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync

/**
 * Stops the refresh spinner and shows an alert whose text is read from the failed response off
 * the main thread ([ParticipantsChipErrorAction]). The participant chip stays.
 */
class ParticipantsChipFailRunnable internal constructor(internal val outer: ParticipantsChipFailHandler, val response: Response) : Runnable {

    override fun run() {
        val fragment = outer.outer.outer.fragment
        // view?. skips this when the view is gone.
        fragment.view?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
        MaterialDialog(fragment.requireActivity()).apply {
            cornerRadius(10.toFloat())
            title(R.string.alert)
            // Queued before positiveButton and show, so the message may arrive after the alert is
            // already visible.
            doAsync(task = ParticipantsChipErrorAction(this, this@ParticipantsChipFailRunnable))
            positiveButton(R.string.ok)
        }.show()
    }
}
