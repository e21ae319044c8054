/*
 * Hides the shared loading indicator; this touches a view, so it runs on the UI thread.
 */
package Utils

import android.view.View

internal class SearchParticipantsHideIndicatorRunnable(
    private val state: SearchParticipantsSuccessHandler
) : Runnable {

    override fun run() {
        state.indicator.visibility = View.GONE
    }
}
