/*
 * Reacts to a failed portals response by status code. A 403 shows the unauthorized dialog only for
 * cloud users, while any other status posts PortalsErrorRunnable to the UI thread to show the
 * no-connection state.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import com.github.kittinunf.fuel.core.Response

internal class PortalsErrorHandler(internal val fragment: PortalsFragment) : (Response) -> Unit {

    override fun invoke(it: Response) {
        if (it.statusCode == 403) {
            // A 403 only prompts on cloud instances; otherwise nothing is shown
            if (fragment.globalUser!!.isCloud) {
                UtilsClass.showUnauthorizedDialog(fragment.requireActivity())
            }
        } else {
            fragment.requireActivity().runOnUiThread(PortalsErrorRunnable(this))
        }
    }
}
