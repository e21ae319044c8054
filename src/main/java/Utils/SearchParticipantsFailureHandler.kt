/*
 * Handles a failed participant search by hiding the loading indicator on the UI thread. The
 * response is ignored, and no message is shown to the user.
 */
package Utils

import android.view.View
import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView

/**
 * Fuel failure handler for [UtilsClass.searchRequestParticipants].
 */
internal class SearchParticipantsFailureHandler(
    private val utilsClass: UtilsClass,
    private val indicator: AVLoadingIndicatorView
) : (Response) -> Unit {
    override fun invoke(it: Response) {
        utilsClass.context!!.runOnUiThread {
            indicator.visibility = View.GONE
        }
    }
}
