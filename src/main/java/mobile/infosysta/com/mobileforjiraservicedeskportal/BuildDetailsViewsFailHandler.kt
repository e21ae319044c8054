/*
 * On a failed request, ignores the response and still finalizes the fragment's details view, like
 * the data handler's fail path.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

internal class BuildDetailsViewsFailHandler(
        private val owner: BuildDetailsViewsAction
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        owner.fragment.onFinalizingBuildingDetailsView()
    }
}
