/*
 * Ignores the failed response and posts HideDecisionViewsTask to the UI thread to hide the
 * approval views.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

class ApprovalsDataErrorCallback(val fragment: DetailsInformationTabFragment): (Response) -> Unit {
    override fun invoke(it: Response) {
        fragment.activity!!.runOnUiThread(HideDecisionViewsTask(this))
    }
}
