/*
 * A no-argument callback that passes its stored approval decision to the fragment on the UI
 * thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class ApplyDecisionAction(
        private val fragment: DetailsInformationTabFragment,
        private val decision: String
) : () -> Unit {
    override fun invoke() {
        fragment.activity!!.runOnUiThread {
            fragment.approvalDecision(decision)
        }
    }

}
