/*
 * Runs the GET for a request's details content and routes its outcome to the success and failure
 * handlers.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

/**
 * Cloud step of the details tab: fetches the content panel at contentUrl, then hands its text to
 * [BuildDetailsViewsDataHandler], which loads the connected field values. A failure only
 * finalizes the view ([BuildDetailsViewsFailHandler]).
 */
internal class BuildDetailsViewsAction(
        val fragment: DetailsInformationTabFragment,
        private val contentUrl: String
) : () -> Unit {
    override fun invoke() {
        // The header map joins the session's authentication pair with a JSON content type. Each !!
        // throws when the fragment has no activity or globalUser is null.
        UtilsClass().doPromise(fragment.activity!!, mapOf(fragment.globalUser!!.userAuthentication, "Content-Type" to "application/json"),
                "CreateScreenFragment", contentUrl, "GET", "content")
                .success(BuildDetailsViewsDataHandler(this))
                .fail(BuildDetailsViewsFailHandler(this))
    }
}
