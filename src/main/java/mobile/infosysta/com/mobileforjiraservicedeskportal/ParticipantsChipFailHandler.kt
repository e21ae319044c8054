/*
 * Takes the refused removal's response and passes it to a UI-thread runnable.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

/**
 * A refused participant removal: the alert is built on the UI thread
 * ([ParticipantsChipFailRunnable]). activity!! throws if the fragment is detached.
 */
internal class ParticipantsChipFailHandler(val outer: ParticipantsChipDialogAction) : (Response) -> Unit {

    override fun invoke(response: Response) {
        // Passes itself along so the runnable can reach the fragment.
        outer.outer.fragment.activity!!.runOnUiThread(ParticipantsChipFailRunnable(this, response))
    }
}
