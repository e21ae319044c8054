/*
 * Success callback for removing a participant. It ignores its result and hands the chip update to
 * the UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class ParticipantsChipRemovalAction(val outer: ParticipantsChipDialogAction) : (Any) -> Unit {

    override fun invoke(p1: Any) {

        outer.outer.fragment.requireActivity().runOnUiThread(ParticipantsChipRemovalRunnable(this))
    }
}
