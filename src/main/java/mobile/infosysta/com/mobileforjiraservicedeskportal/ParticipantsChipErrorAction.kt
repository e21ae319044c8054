/*
 * Sets the participants error alert's message from the failed response and falls back to
 * unableToConnect. It runs as a doAsync block, and it reaches the activity through the fragment
 * four outer levels up.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.afollestad.materialdialogs.MaterialDialog
import org.jetbrains.anko.AnkoAsyncContext

class ParticipantsChipErrorAction(
    val dialog: MaterialDialog, val outer: ParticipantsChipFailRunnable
) : (AnkoAsyncContext<MaterialDialog>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<MaterialDialog>) {
        dialog.message(
            null, UtilsClass.getErrorData(
                outer.outer.outer.outer.fragment.activity,
                outer.response, R.string.unableToConnect
            )
        )
    }
}
